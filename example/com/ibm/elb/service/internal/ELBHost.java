/*
 * Runs the plug-in's three kernel-facing jobs from the command line against in-memory services and
 * prints what each leaves behind. "post-provision" activates an ELBPostProvisioner with a minimal
 * component context, feeds it two parsed JSON files, then prints every registry entry held by the
 * shared PluginService instance. "registry" parses each file, keys it by bare file name and prints
 * the entry ELBRegistryProvider rebuilds from them. "service" wires an ELBServiceProvisioner to
 * fresh services, then creates, queries and deletes a "proxy" service, printing the stored
 * certificate before and after. Any other argument shape prints usage and exits with status 2.
 */
package com.ibm.elb.service.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.ServiceProvisioner.StateAndDescription;
import com.ibm.maestro.plugin.services.PluginService;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.wink.client.RestClient;
import org.osgi.service.component.ComponentContext;

/**
 * Example host: does the platform kernel's part for each job of the plug-in, with the stand-ins in
 * stubs/.
 * 
 * post-provision TOPOLOGY DEPLOYMENT | registry FILE... | service INFO
 */
public class ELBHost {
	/**
	 * @return a component context whose properties hold the component name of
	 *         OSGI-INF/ELBPostProvisioner.xml
	 */
	static ComponentContext context() {
		// Hashtable because getProperties returns a Dictionary; only the component name is set.
		final Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put("component.name", "ELBPostProvisioner");
		// The handler answers getProperties and returns null for every other method, so a caller
		// of any other context method gets null, or a NullPointerException where that method
		// returns a primitive.
		return (ComponentContext) Proxy.newProxyInstance(ELBHost.class.getClassLoader(), new Class<?>[] { ComponentContext.class },
				(proxy, method, arguments) -> "getProperties".equals(method.getName()) ? properties : null);
	}

	/**
	 * try-with-resources closes the reader even when parsing fails; read and parse errors go to
	 * the caller.
	 */
	static JSONObject read(String file) throws Exception {
		try (Reader reader = new FileReader(file)) {
			return JSONObject.parse(reader);
		}
	}

	public static void main(String[] args) throws Exception {
		// With no arguments the command is empty, so it matches no branch and ends in the usage
		// message.
		String command = args.length > 0 ? args[0] : "";
		if ("post-provision".equals(command) && args.length == 3) {
			ELBPostProvisioner provisioner = new ELBPostProvisioner();
			provisioner.activate(context());
			provisioner.provisioned(read(args[1]), read(args[2]), new RestClient());
			// Reads back whatever provisioned wrote through the shared PluginService instance,
			// including entries from earlier writes in the same process.
			for (Map.Entry<String, JSONObject> entry : PluginService.instance().getRegistries().entrySet()) {
				System.out.println(entry.getKey() + ": " + entry.getValue());
			}
		} else if ("registry".equals(command) && args.length > 1) {
			Map<String, JSONObject> documents = new HashMap<String, JSONObject>();
			for (int i = 1; i < args.length; i++) {
				// Keyed by the name without its directory, so "example/deployment.json" is stored
				// as "deployment.json", the key ELBRegistryProviderTest also uses.
				documents.put(new File(args[i]).getName(), read(args[i]));
			}
			System.out.println(new ELBRegistryProvider().getRegistry("2.0.0.0", documents));
		} else if ("service".equals(command) && args.length == 2) {
			JSONObject info = read(args[1]);
			// The same cloud group names the registry key, cloudGroup/proxy/2.0, looked up below.
			String cloudGroup = (String) info.get("cloud_group");
			RegistryService registry = new RegistryService();
			ELBServiceProvisioner provisioner = new ELBServiceProvisioner();
			provisioner.setRegistryService(registry);
			provisioner.setCertService(new X509CertificateService());
			provisioner.setCommonService(new CommonService());
			provisioner.setPluginService(PluginService.instance());

			StateAndDescription created = provisioner.createService("proxy", info, new RestClient());
			System.out.println("create: " + created.state);
			System.out.println("proxyCert: " + created.serviceDescription.get("proxyCert"));
			System.out.println("proxyKey: " + created.serviceDescription.get("proxyKey"));
			// Shows the PEM text createService stored for this cloud group.
			System.out.println("registry, " + cloudGroup + " proxy 2.0:\n" + registry.getCertificate(cloudGroup, "proxy", "2.0"));
			System.out.println("state: " + provisioner.getServiceStateAndDescription("proxy", info, new RestClient()).state);
			System.out.println("delete: " + provisioner.deleteService("proxy", info, new RestClient()).state);
			// Run after deleteService, so the lookup prints null once the certificate has been
			// removed.
			System.out.println("registry, " + cloudGroup + " proxy 2.0: " + registry.getCertificate(cloudGroup, "proxy", "2.0"));
			// A null info is reported as DELETED, as ELBServiceProvisionerTest also checks.
			System.out.println("state without info: " + provisioner.getServiceStateAndDescription("proxy", null, new RestClient()).state);
		} else {
			System.err.println("usage: ELBHost post-provision TOPOLOGY DEPLOYMENT | registry FILE... | service INFO");
			// Status 2 marks a usage error.
			System.exit(2);
		}
	}
}
