// Stand-in for the platform kernel's plug-in services: keeps the registry entries written, by
// type, in memory.
package com.ibm.maestro.plugin.services;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.wink.client.RestClient;

public class PluginService {
	private static final PluginService INSTANCE = new PluginService();

	private final Map<String, JSONObject> registries = new TreeMap<String, JSONObject>();

	private IOException failure;

	public static PluginService instance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject createRegistryObject(String deploymentId, String componentName, boolean isComplete, JSONObject parms) {
		JSONObject registry = new JSONObject();
		registry.put("deployment-id", deploymentId);
		registry.put("component-name", componentName);
		registry.put("is-complete", isComplete);
		registry.put("parms", parms);
		return registry;
	}

	public void putRegistry(RestClient restClient, String type, JSONObject registry) throws IOException {
		if (failure != null) {
			throw failure;
		}
		registries.put(type, registry);
	}

	/**
	 * For tests: writes fail with this error, as when the kernel can't be reached; null ends it.
	 */
	public void failWrites(IOException failure) {
		this.failure = failure;
	}

	public Map<String, JSONObject> getRegistries() {
		return registries;
	}
}
