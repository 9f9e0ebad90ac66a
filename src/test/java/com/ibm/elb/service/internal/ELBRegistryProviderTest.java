/*
 * Checks that ELBRegistryProvider rebuilds the proxy entry's parms from a deployment's stored
 * documents, keyed by file name, using the example files. Each case gets an empty appmodel.json
 * and varies only which of deployment.json and registry.json are present. When one is missing, the
 * provider still returns an object whose fields from that document come out absent, null or empty.
 */
package com.ibm.elb.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ELBRegistryProviderTest {
	/**
	 * Rebuilds the entry from the given shipped example documents, keyed by file name as the host
	 * does.
	 */
	private static JSONObject registry(String... files) throws Exception {
		Map<String, JSONObject> documents = new HashMap<String, JSONObject>();
		// Present in every case, so only the two named files vary.
		documents.put("appmodel.json", new JSONObject());
		for (String file : files) {
			documents.put(file, ELBHost.read("example/" + file));
		}
		return (JSONObject) new ELBRegistryProvider().getRegistry("2.0.0.0", documents);
	}

	@Test
	public void testGetRegistryFromStoredDocuments() throws Exception {
		JSONObject registry = registry("deployment.json", "registry.json");

		assertEquals("d-5f3e2a71", registry.get("deployment-id"));
		assertEquals("private", registry.get("name"));
		assertEquals("2.0.0.0", registry.get("elb-version"));
		JSONArray proxys = (JSONArray) registry.get("proxys");
		assertEquals(2, proxys.size());
		for (Object proxy : proxys) {
			String ip = (String) ((JSONObject) proxy).get("proxy-ip");
			assertTrue(ip, "192.0.2.11".equals(ip) || "[2001:db8::12]".equals(ip));
			assertEquals("80", ((JSONObject) proxy).get("proxy-http-port"));
			assertEquals("443", ((JSONObject) proxy).get("proxy-https-port"));
		}
		JSONObject mgmt = (JSONObject) registry.get("proxy-mgmtservice");
		assertEquals("192.0.2.10", mgmt.get("proxy-mgmtservice-ip"));
		assertEquals("9999", mgmt.get("proxy-mgmtservice-port"));
		assertEquals("https://192.0.2.1:9443/resources/deployments/d-5f3e2a71", mgmt.get("deployment-url"));
		assertEquals("d-5f3e2a71", mgmt.get("deployment-id"));
	}

	@Test
	public void testGetRegistryWithMissingDocuments() throws Exception {
		JSONObject withoutRegistry = registry("deployment.json");
		// Without registry.json the top-level id key is absent, yet the management block keeps a
		// deployment-id key whose value is null; containsKey and assertNull tell these two cases
		// apart.
		assertFalse(withoutRegistry.containsKey("deployment-id"));
		JSONObject mgmt = (JSONObject) withoutRegistry.get("proxy-mgmtservice");
		assertTrue(mgmt.containsKey("deployment-id"));
		assertNull(mgmt.get("deployment-id"));

		JSONObject withoutDeployment = registry("registry.json");
		// The id comes from registry.json alone, while the proxy list and management block come
		// out empty without deployment.json.
		assertEquals("d-5f3e2a71", withoutDeployment.get("deployment-id"));
		assertEquals(new JSONArray(), withoutDeployment.get("proxys"));
		assertEquals(new JSONObject(), withoutDeployment.get("proxy-mgmtservice"));
	}
}
