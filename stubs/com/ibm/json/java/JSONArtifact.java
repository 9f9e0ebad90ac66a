// Stand-in for the platform's JSON library: the common type of its objects and arrays.
package com.ibm.json.java;

public interface JSONArtifact {
}
