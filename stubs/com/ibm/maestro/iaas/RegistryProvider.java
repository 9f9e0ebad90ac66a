// Stand-in for the platform kernel: the service it asks to rebuild a registry entry from a
// deployment's stored documents, keyed by file name.
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;

import java.util.Map;

public interface RegistryProvider {
	JSONArtifact getRegistry(String clientVersion, Map<String, JSONObject> deploymentInfo) throws HttpException;
}
