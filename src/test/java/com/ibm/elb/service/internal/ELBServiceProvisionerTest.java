/*
 * Exercises ELBServiceProvisioner's create, delete and state calls for a "proxy" service in cloud
 * group "cloudgroup-test", with its own provisioner, certificate registry and certificate service
 * per test. Creation is checked by decoding the returned Base64 certificate and PKCS#8 key,
 * confirming the self-signed subject, a 7300-day validity and a matching modulus, and by parsing
 * the PEM text stored in the registry. Other tests check that delete removes the stored
 * certificate, that state depends only on whether info is null, that only clients obtained from
 * CommonService are closed, and that a missing or failing registry stops neither create nor
 * delete.
 */
package com.ibm.elb.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.ServiceProvisioner.State;
import com.ibm.maestro.iaas.ServiceProvisioner.StateAndDescription;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.client.RestClient;
import org.junit.Before;
import org.junit.Test;

public class ELBServiceProvisionerTest {
	private final ELBServiceProvisioner provisioner = new ELBServiceProvisioner();
	private final RegistryService registry = new RegistryService();
	private final X509CertificateService certService = new X509CertificateService();
	/**
	 * JUnit makes a new test instance per method, so each test starts with a fresh info and an
	 * empty registry.
	 */
	private final JSONObject info = new JSONObject();

	/**
	 * A client that counts its close calls.
	 */
	private static class CountingClient extends RestClientx {
		/**
		 * Counts close calls so the test can tell which clients the provisioner released.
		 */
		int closed;

		@Override
		public void close() {
			closed++;
		}
	}

	@Before
	@SuppressWarnings("unchecked")
	public void bind() {
		// The cloud group forms the first part of the registry key that storedCertificate reads.
		info.put("cloud_group", "cloudgroup-test");
		provisioner.setRegistryService(registry);
		provisioner.setCertService(certService);
		provisioner.setCommonService(new CommonService());
	}

	private String storedCertificate() {
		return registry.getCertificate("cloudgroup-test", "proxy", "2.0");
	}

	@Test
	public void testCreateService() throws Exception {
		StateAndDescription created = provisioner.createService("proxy", info, new RestClient());

		assertEquals(State.AVAILABLE, created.state);
		String proxyCert = (String) created.serviceDescription.get("proxyCert");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(proxyCert)));
		assertEquals(new X500Principal("cn=XSA, ou=PureScale, o=ExampleCorp, c=US"), cert.getSubjectX500Principal());
		// Verifying with the certificate's own public key proves it is self-signed.
		cert.verify(cert.getPublicKey());
		// The gap must be exactly 7300 days, i.e. 7300 × 86,400,000 = 630,720,000,000 ms.
		assertEquals(TimeUnit.DAYS.toMillis(7300), cert.getNotAfter().getTime() - cert.getNotBefore().getTime());
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64((String) created.serviceDescription.get("proxyKey"))));
		// Equal moduli show the returned key belongs to the certificate.
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());

		// The -1 limit keeps trailing empty strings, so a stray final newline would become an
		// empty last line and fail the END check.
		String[] lines = storedCertificate().split("\n", -1);
		assertEquals("-----BEGIN CERTIFICATE-----", lines[0]);
		assertEquals("-----END CERTIFICATE-----", lines[lines.length - 1]);
		StringBuilder base64 = new StringBuilder();
		for (int i = 1; i < lines.length - 1; i++) {
			// Body lines are 64 characters, and only the last may be shorter but not empty; e.g.
			// 1000 Base64 characters give 15 full lines and a last line of 40.
			assertTrue(lines[i], lines[i].length() == 64 || i == lines.length - 2 && !lines[i].isEmpty() && lines[i].length() < 64);
			base64.append(lines[i]);
		}
		// The joined body must equal the returned proxyCert, so the registry and the description
		// hold the same encoding.
		assertEquals(proxyCert, base64.toString());
	}

	@Test
	public void testDeleteService() throws Exception {
		provisioner.createService("proxy", info, new RestClient());

		assertEquals(State.DELETED, provisioner.deleteService("proxy", info, new RestClient()).state);
		assertNull(storedCertificate());
	}

	@Test
	public void testGetServiceStateAndDescription() {
		StateAndDescription available = provisioner.getServiceStateAndDescription("proxy", info, new RestClient());
		assertEquals(State.AVAILABLE, available.state);
		// The description is the very info object passed in, not a copy.
		assertSame(info, available.serviceDescription);

		StateAndDescription deleted = provisioner.getServiceStateAndDescription("proxy", null, new RestClient());
		assertEquals(State.DELETED, deleted.state);
		assertNull(deleted.serviceDescription);
	}

	@Test
	public void testOnlyClientsMadeHereAreClosed() throws Exception {
		final CountingClient made = new CountingClient();
		provisioner.setCommonService(new CommonService() {
			@Override
			public RestClientx getRestClient(Subject subject) {
				return made;
			}
		});
		CountingClient passed = new CountingClient();
		// A RestClientx passed in is used as given and never closed.
		provisioner.createService("proxy", info, passed);
		provisioner.deleteService("proxy", info, passed);
		assertEquals(0, passed.closed);
		assertEquals(0, made.closed);

		// A plain RestClient makes the provisioner fetch its own client from CommonService and
		// close it, once per call, so two calls make 2.
		provisioner.createService("proxy", info, new RestClient());
		provisioner.deleteService("proxy", info, new RestClient());
		assertEquals(2, made.closed);

		provisioner.unsetCertService(certService);
		try {
			provisioner.createService("proxy", info, new RestClient());
			fail("created without a certificate service");
		} catch (NullPointerException e) {
			// Even when create fails for lack of a certificate service, the client it fetched is
			// closed, bringing the count to 3.
			assertEquals(3, made.closed);
		}
	}

	@Test
	public void testRegistryFailuresAreNotFatal() throws Exception {
		// Nothing is stored yet, so the registry throws a 404 HttpException, yet delete still
		// reports DELETED.
		assertEquals(State.DELETED, provisioner.deleteService("proxy", info, new RestClient()).state);

		// With no registry service, create still returns a certificate but stores nothing, and
		// delete still reports DELETED.
		provisioner.unsetRegistryService(registry);
		StateAndDescription created = provisioner.createService("proxy", info, new RestClient());
		assertEquals(State.AVAILABLE, created.state);
		assertNotNull(created.serviceDescription.get("proxyCert"));
		assertNull(storedCertificate());
		assertEquals(State.DELETED, provisioner.deleteService("proxy", info, new RestClient()).state);
	}
}
