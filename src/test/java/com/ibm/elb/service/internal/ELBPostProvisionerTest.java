/*
 * Runs ELBPostProvisioner the way ELBHost does and checks the "proxy" entry it writes to the
 * PluginService instance. Small builders turn single-quoted JSON into topology and deployment
 * documents, and a helper flattens the written "proxys" list into "ip http https" strings so
 * proxies compare as sets regardless of order. The PluginService instance is shared by every test,
 * so each check reads the entry straight after its own run, and the failure test clears its forced
 * write error in finally so later tests can write again.
 */
package com.ibm.elb.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.plugin.services.PluginService;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.wink.client.RestClient;
import org.junit.Test;

public class ELBPostProvisionerTest {
	/**
	 * Used where only the deployment id matters; the id is cut from this URL, giving "d-1".
	 */
	private static final String URL = "https://192.0.2.1/resources/deployments/d-1";

	private static JSONObject json(String text) throws Exception {
		// Every apostrophe becomes a double quote, so JSON can be written without escapes but no
		// value can contain an apostrophe.
		return JSONObject.parse(new StringReader(text.replace('\'', '"')));
	}

	private static JSONObject topology(String mgmtRole) throws Exception {
		// One template, Services-elbManagement, with a single role of the given type; that role
		// decides whether the management VM is also listed as a proxy.
		return json("{'vm-templates':[{'name':'Services-elbManagement','roles':[{'type':'" + mgmtRole + "'}]}]}");
	}

	/**
	 * instances is the body of the "instances" object, keyed by VM name such as
	 * 'Services-elbInstance.2'.
	 */
	private static JSONObject deployment(String instances, String url) throws Exception {
		return json("{'instances':{" + instances + "},'services':{'deployment':'" + url + "'}}");
	}

	/**
	 * Runs the job as the host does and returns the entry written as "proxy".
	 */
	private static JSONObject provision(JSONObject topology, JSONObject deployment) {
		ELBPostProvisioner provisioner = new ELBPostProvisioner();
		provisioner.activate(ELBHost.context());
		provisioner.provisioned(topology, deployment, new RestClient());
		// Returns whatever the shared instance holds under "proxy", so if provisioned wrote
		// nothing the entry from an earlier test would be returned.
		return PluginService.instance().getRegistries().get("proxy");
	}

	private static JSONObject parms(JSONObject entry, String name) {
		return (JSONObject) ((JSONObject) entry.get("parms")).get(name);
	}

	private static Set<String> proxies(JSONObject entry) {
		Set<String> proxies = new HashSet<String>();
		for (Object proxy : (Iterable<?>) ((JSONObject) entry.get("parms")).get("proxys")) {
			JSONObject p = (JSONObject) proxy;
			// A missing address concatenates to "null", which
			// testInstanceWithoutPrivateIpMakesEntryIncomplete relies on.
			proxies.add(p.get("proxy-ip") + " " + p.get("proxy-http-port") + " " + p.get("proxy-https-port"));
		}
		return proxies;
	}

	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	@Test
	public void testProvisionedWritesProxyEntry() throws Exception {
		JSONObject entry = provision(ELBHost.read("example/topology.json"), ELBHost.read("example/deployment.json"));

		assertEquals("d-5f3e2a71", entry.get("deployment-id"));
		assertEquals("ELBPostProvisioner", entry.get("component-name"));
		assertEquals(true, entry.get("is-complete"));
		JSONObject parms = (JSONObject) entry.get("parms");
		assertEquals("private", parms.get("name"));
		assertEquals("ELBPostProvisioner", parms.get("proxy-name"));
		assertEquals("2.0.0.0", parms.get("elb-version"));
		assertEquals(set("192.0.2.10 80 443", "192.0.2.11 80 443", "[2001:db8::12] 80 443"), proxies(entry));
		JSONObject mgmt = parms(entry, "proxy-mgmtservice");
		assertEquals("192.0.2.10", mgmt.get("proxy-mgmtservice-ip"));
		assertEquals("9999", mgmt.get("proxy-mgmtservice-port"));
		assertEquals("https://192.0.2.1:9443/resources/deployments/d-5f3e2a71", mgmt.get("deployment-url"));
		assertEquals("d-5f3e2a71", mgmt.get("deployment-id"));
	}

	@Test
	public void testIPv6AddressesAreBracketed() throws Exception {
		// Both the management address and every proxy address get brackets, e.g. 2001:db8::10
		// becomes [2001:db8::10].
		JSONObject entry = provision(topology("ELBInstance"), deployment("'Services-elbManagement.1':{'private-ip':'2001:db8::10'},'Services-elbInstance.2':{'private-ip':'2001:db8::2'}", URL));

		assertEquals("[2001:db8::10]", parms(entry, "proxy-mgmtservice").get("proxy-mgmtservice-ip"));
		assertEquals(set("[2001:db8::10] 80 443", "[2001:db8::2] 80 443"), proxies(entry));
	}

	@Test
	public void testManagementVMIsProxyOnlyWithInstanceRole() throws Exception {
		String instances = "'Services-elbManagement.1':{'private-ip':'192.0.2.10'},'Services-elbInstance.2':{'private-ip':'192.0.2.2'}";

		assertEquals(set("192.0.2.10 80 443", "192.0.2.2 80 443"), proxies(provision(topology("ELBInstance"), deployment(instances, URL))));
		// With the ELBManagement role, or with no vm-templates at all, only the instance VM serves
		// as a proxy.
		assertEquals(set("192.0.2.2 80 443"), proxies(provision(topology("ELBManagement"), deployment(instances, URL))));
		assertEquals(set("192.0.2.2 80 443"), proxies(provision(json("{}"), deployment(instances, URL))));
	}

	@Test
	public void testInstanceWithoutPrivateIpMakesEntryIncomplete() throws Exception {
		// Instance 2 has no private-ip: it is still listed, with a null address, and the entry is
		// marked incomplete.
		JSONObject entry = provision(topology("ELBInstance"), deployment("'Services-elbManagement.1':{'private-ip':'192.0.2.10'},'Services-elbInstance.2':{},'Services-elbInstance.3':{'private-ip':'192.0.2.3'}", URL));
		assertEquals(false, entry.get("is-complete"));
		assertEquals(set("192.0.2.10 80 443", "null 80 443", "192.0.2.3 80 443"), proxies(entry));

		// A management VM without an address also makes the entry incomplete.
		entry = provision(topology("ELBInstance"), deployment("'Services-elbManagement.1':{},'Services-elbInstance.2':{'private-ip':'192.0.2.2'}", URL));
		assertEquals(false, entry.get("is-complete"));
	}

	@Test
	public void testDeploymentIdFromUrl() throws Exception {
		String instances = "'Services-elbInstance.2':{'private-ip':'192.0.2.2'}";

		// The trailing slash stays in the id, giving "d-1/"; a value with no slash becomes the
		// whole id.
		assertEquals("d-1/", provision(topology("ELBInstance"), deployment(instances, URL + "/")).get("deployment-id"));
		assertEquals("d-1", provision(topology("ELBInstance"), deployment(instances, "d-1")).get("deployment-id"));
	}

	@Test
	public void testFailedRegistryWriteIsThrown() throws Exception {
		IOException failure = new IOException("registry unreachable");
		// Makes every putRegistry throw this exception; provisioned must wrap the same object as
		// the cause of an UncheckedIOException.
		PluginService.instance().failWrites(failure);
		try {
			provision(ELBHost.read("example/topology.json"), ELBHost.read("example/deployment.json"));
			fail("a failed registry write was reported as success");
		} catch (UncheckedIOException e) {
			assertSame(failure, e.getCause());
		} finally {
			// Cleared in finally so the shared instance accepts writes again in later tests.
			PluginService.instance().failWrites(null);
		}
	}
}
