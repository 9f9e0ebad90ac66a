// Stand-in for the platform's JSON library: a JSON array, written out as JSON text by json-simple.
package com.ibm.json.java;

@SuppressWarnings("serial")
public class JSONArray extends org.json.simple.JSONArray implements JSONArtifact {
}
