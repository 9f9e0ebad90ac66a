/*
 * Builds a proxy registry entry after a deployment is provisioned and writes it under the "proxy"
 * registry name. activate must run first, because it stores the component name that provisioned
 * puts into the entry and also passes as the registry owner. provisioned scans the deployment's
 * instances. The instance whose key starts with "Services-elbManagement" supplies the management
 * service address, and every other instance becomes a proxy. The management VM is also added as a
 * proxy, but only when its template holds an ELBInstance role. The completeness flag handed to the
 * registry turns false as soon as any examined IP is null or empty.
 */
package com.ibm.elb.service.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.iaas.PostProvisioner;
import com.ibm.maestro.plugin.services.PluginService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.RestClient;
import org.osgi.service.component.ComponentContext;

public class ELBPostProvisioner implements PostProvisioner {
	private static final String CLASS_NAME = ELBPostProvisioner.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	private ComponentContext context;

	private String componentName;

	@SuppressWarnings("rawtypes")
	protected void activate(ComponentContext context) {
		this.context = context;
		// The raw Dictionary holds the OSGi component properties; "component.name" is read once
		// here and kept for every later provisioned call.
		Dictionary dic = this.context.getProperties();

		componentName = (String) dic.get("component.name");
	}

	protected void deactivate(ComponentContext ctx) {
	}

	private String getComponentName() {
		return componentName;
	}

	/**
	 * Checks whether the proxy ip is set.
	 * 
	 * @param ip
	 * @return true if ip is neither null nor empty
	 */
	private boolean checkIsComplete(Object ip) {
		if (null != ip && !ip.toString().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * check if management VM contains the instance role or not
	 * 
	 * @param topology
	 * @return
	 */
	private boolean checkIfMgmtVMContainInstanceRole(JSONObject topology) {
		// Scanning continues after a match, so the result is true if any role of any template
		// named "Services-elbManagement" has type ELBInstance; with no "vm-templates" array it
		// stays false.
		boolean containInstanceRole = false;
		JSONArray templates = (JSONArray) topology.get("vm-templates");
		if (templates != null) {
			for (Object vmtemplate : templates) {
				String vmTName = ((JSONObject) vmtemplate).get("name").toString();
				if ("Services-elbManagement".equals(vmTName)) {
					JSONArray roles = (JSONArray) ((JSONObject) vmtemplate).get("roles");
					for (int i = 0; i < roles.size(); i++) {
						JSONObject role = (JSONObject) roles.get(i);
						String type = (String) role.get("type");
						if ("ELBInstance".equals(type)) {
							containInstanceRole = true;
						}
					}
				}
			}
		}
		return containInstanceRole;
	}

	/**
	 * Collects the proxy VM addresses of the deployment and writes them into the registry.
	 * 
	 * @param topology
	 * @param deployment
	 * @param restClient
	 */
	public void provisioned(JSONObject topology, JSONObject deployment, RestClient restClient) {
		final String METHOD = "provisioned";
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "Enter topology = " + topology + ", deployment = " + deployment);
		}
		// Starts true and, once cleared, is never rechecked, so a single instance without an IP
		// marks the whole entry incomplete.
		boolean isComplete = true;

		JSONObject parms = new JSONObject();
		parms.put("name", "private");

		JSONArray proxys = new JSONArray();
		parms.put("proxys", proxys);
		JSONObject proxyMgmt = new JSONObject();
		parms.put("proxy-mgmtservice", proxyMgmt);
		boolean mgmtVMHasInstanceRole = checkIfMgmtVMContainInstanceRole(topology);

		JSONObject instances = (JSONObject) deployment.get("instances");

		for (Object key : instances.keySet()) {
			String keystr = (String) key;
			if (keystr.startsWith("Services-elbManagement")) {// proxy mgmt VM information
				Object ipAddr = ((JSONObject) instances.get(key)).get("private-ip");
				String ip = (String) ipAddr;
				// IPv6 addresses contain colons and are wrapped in brackets so they can be joined
				// with a port, e.g. "fe80::1" becomes "[fe80::1]"; IPv4 addresses pass through
				// unchanged.
				if (ip != null && ip.indexOf(":") != -1) {
					ip = "[" + ip + "]";
				}
				// If several instance keys match the management prefix, each put overwrites the
				// last, so the last one iterated wins.
				proxyMgmt.put("proxy-mgmtservice-ip", ip);
				proxyMgmt.put("proxy-mgmtservice-port", "9999");
				if (mgmtVMHasInstanceRole) {
					JSONObject newProxy = new JSONObject();
					newProxy.put("proxy-ip", ip);
					newProxy.put("proxy-http-port", "80");
					newProxy.put("proxy-https-port", "443");
					proxys.add(newProxy);
				}
				if (isComplete) {
					isComplete = checkIsComplete(ip);
				}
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
				if (isComplete) {
					// Checks the raw value; bracketing never changes whether it is null or empty,
					// so the result matches checking ip.
					isComplete = checkIsComplete(ipAddr);
				}
			}
		}

		JSONObject services = (JSONObject) deployment.get("services");
		String deploymentUrl = (String) services.get("deployment");
		// The search for "/" starts one character before the end, so a trailing slash is not taken
		// as the separator; e.g. "a/b/d-1" has length 7, lastIndexOf("/", 5) is 3, and the id is
		// "d-1". A trailing slash stays part of the id.
		String deploymentId = deploymentUrl.substring(deploymentUrl.lastIndexOf("/", deploymentUrl.length() - 2) + 1, deploymentUrl.length());
		proxyMgmt.put("deployment-url", deploymentUrl);
		proxyMgmt.put("deployment-id", deploymentId);

		parms.put("proxy-name", componentName);

		parms.put("elb-version", "2.0.0.0");

		// write proxy data into registry
		JSONObject registry = PluginService.createRegistryObject(deploymentId, getComponentName(), isComplete, parms);
		// A failed write is logged and rethrown, so the caller sees provisioning fail.
		try {
			logger.logp(Level.INFO, CLASS_NAME, METHOD, "Writing registry  proxy = " + registry);
			PluginService.instance().putRegistry(restClient, "proxy", registry);
		} catch (IOException e) {
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, " writing into registry failed.", e);
			throw new UncheckedIOException(e);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "Exit.");
		}

	}
}
