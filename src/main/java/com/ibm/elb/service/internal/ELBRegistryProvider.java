/*
 * Rebuilds the proxy registry document from stored deployment documents rather than from a live
 * topology. The deployment id comes from registry.json and the addresses from the instances in
 * deployment.json, with the same IPv6 bracketing and fixed ports as the post-provisioning step.
 * Unlike that step, it never adds the management VM as a proxy and sets no proxy name. Without
 * deployment.json the result holds only the name, the version, an empty proxy list and an empty
 * management object.
 */
package com.ibm.elb.service.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.iaas.RegistryProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

public class ELBRegistryProvider implements RegistryProvider {
	private static final String CLASS_NAME = ELBRegistryProvider.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	protected void activate(ComponentContext componentContext) {
	}

	protected void deactivate(ComponentContext componentContext) {
	}

	@Override
	public JSONArtifact getRegistry(String clientVersion, Map<String, JSONObject> deploymentInfo) throws HttpException {
		final String METHOD = "getRegistry";

		JSONObject registry = new JSONObject();

		// get the current appModel
		@SuppressWarnings("unused")
		JSONObject appModelDoc = deploymentInfo.get("appmodel.json");
		JSONObject registryDoc = deploymentInfo.get("registry.json");
		// Without registry.json no top-level deployment-id is set, and the management object below
		// gets a null id.
		if (registryDoc != null) {
			String deploymentId = (String) registryDoc.get("deployment-id");
			registry.put("deployment-id", deploymentId);
		}
		JSONObject deploymentDoc = deploymentInfo.get("deployment.json");

		registry.put("name", "private");
		JSONArray proxys = new JSONArray();
		registry.put("proxys", proxys);
		JSONObject proxyMgmt = new JSONObject();
		registry.put("proxy-mgmtservice", proxyMgmt);

		if (deploymentDoc != null) {
			JSONObject instances = (JSONObject) deploymentDoc.get("instances");
			if (null != instances) {
				for (Object key : instances.keySet()) {
					String keystr = (String) key;
					// Only the management instance's address goes into proxy-mgmtservice; if
					// several keys match, the last one iterated wins.
					if (keystr.startsWith("Services-elbManagement")) {// proxy mgmt VM information
						Object ipAddr = ((JSONObject) instances.get(key)).get("private-ip");
						String ip = (String) ipAddr;
						if (ip != null && ip.indexOf(":") != -1) {
							ip = "[" + ip + "]";
						}
						proxyMgmt.put("proxy-mgmtservice-ip", ip);
						proxyMgmt.put("proxy-mgmtservice-port", "9999");
					} else {
						JSONObject newProxy = new JSONObject();
						Object ipAddr = ((JSONObject) instances.get(key)).get("private-ip");
						String ip = (String) ipAddr;
						if (ip != null && ip.indexOf(":") != -1) {
							ip = "[" + ip + "]";
						}
						newProxy.put("proxy-ip", ip);
						newProxy.put("proxy-http-port", "80");
						newProxy.put("proxy-https-port", "443");
						proxys.add(newProxy);
					}
				}
			}
			// The deployment URL is copied as is; the id comes from registry.json and is not
			// parsed from the URL as during provisioning.
			JSONObject services = (JSONObject) deploymentDoc.get("services");
			String deploymentUrl = (String) services.get("deployment");
			String deploymentId = registryDoc != null ? (String) registryDoc.get("deployment-id") : null;
			proxyMgmt.put("deployment-url", deploymentUrl);
			proxyMgmt.put("deployment-id", deploymentId);
		}

		registry.put("elb-version", "2.0.0.0");

		logger.logp(Level.FINE, CLASS_NAME, METHOD, "registry " + registry);
		return registry;
	}
}
