// Stand-in for the platform's JSON library: a JSON object, written out and parsed by json-simple.
package com.ibm.json.java;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("serial")
public class JSONObject extends org.json.simple.JSONObject implements JSONArtifact {
	/**
	 * Parses JSON text whose top is an object; nested objects and arrays are JSONObject and
	 * JSONArray.
	 */
	public static JSONObject parse(Reader reader) throws IOException, ParseException {
		return (JSONObject) new JSONParser().parse(reader, new ContainerFactory() {
			public Map createObjectContainer() {
				return new JSONObject();
			}

			public List creatArrayContainer() {
				return new JSONArray();
			}
		});
	}
}
