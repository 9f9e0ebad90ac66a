/*
 * Acts as the provisioner of a shared "proxy" service at version 2.0, with its collaborators
 * injected through OSGi bind and unbind methods. createService makes a self-signed certificate,
 * stores its PEM form in the registry for the caller's cloud group, and returns the Base64
 * certificate and private key as the service description. deleteService removes that certificate
 * again and reports DELETED even when the removal failed. Both paths reuse the caller's client
 * when it is a RestClientx; otherwise they open one for the current security subject and close it
 * afterwards. State queries report AVAILABLE only when service info is present.
 */
package com.ibm.elb.service.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.common.utils.SelfSignedCertificate;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.ServiceProvisioner;
import com.ibm.maestro.plugin.services.PluginService;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.utils.XOREncoder;

import java.security.cert.Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.client.RestClient;

public class ELBServiceProvisioner implements ServiceProvisioner {
	private static final String CLASS_NAME = ELBServiceProvisioner.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	private static final String SHARED_SERVICE_NAME = "proxy";
	private static final String SHARED_SERVICE_VERSION = "2.0";

	private PluginService pluginSvc = null;
	private CommonService commonSvc = null;
	private GlobalContext globalContext = null;
	private X509CertificateService certSvc = null;
	private RegistryService registrySvc = null;

	protected void setRegistryService(RegistryService svc) {
		registrySvc = svc;
	}

	protected void unsetRegistryService(RegistryService svc) {
		// Clears the field only when the unbound instance is the one held, so an unbind that
		// arrives after a newer bind does not drop the replacement; the other unset methods follow
		// the same rule.
		if (svc == registrySvc)
			registrySvc = null;
	}

	protected void setCertService(X509CertificateService svc) {
		certSvc = svc;
	}

	protected void unsetCertService(X509CertificateService svc) {
		if (svc == certSvc)
			certSvc = null;
	}

	protected void setCommonService(CommonService svc) {
		commonSvc = svc;
	}

	protected void unsetCommonService(CommonService svc) {
		if (svc == commonSvc)
			commonSvc = null;
	}

	protected void setGlobalContext(GlobalContext svc) {
		globalContext = svc;
	}

	protected void unsetGlobalContext(GlobalContext svc) {
		if (svc == globalContext)
			globalContext = null;
	}

	protected void setPluginService(PluginService svc) {
		pluginSvc = svc;
	}

	protected void unsetPluginService(PluginService svc) {
		if (svc == pluginSvc)
			pluginSvc = null;
	}

	/**
	 * Helper to return the Authorization header values.
	 * 
	 * @return Base64 authorization value
	 * @throws Exception
	 */
	private String generateSHAuth() throws Exception {
		// Reads the field once into a local, so the null check and the later use see the same
		// reference even if an unbind runs meanwhile.
		GlobalContext gc = globalContext;

		if (null == gc) {
			throw new Exception("Missing global context service");
		}

		String user = (String) gc.get("/config/com.ibm.maestro.profile.user#server.id");
		if (null == user || 0 == user.length()) {
			throw new Exception("Unable to determine user");
		}

		String password = (String) gc.get("/config/com.ibm.maestro.profile.user#server.password");
		if (null == password || 0 == password.length()) {
			throw new Exception("Unable to determine password");
		}

		// Values stored with the "<xor>" prefix are encoded and are passed to XOREncoder.decode
		// before use.
		if (password.startsWith("<xor>")) {
			password = XOREncoder.decode(password);
		}

		// The result is Base64 of "user:password" in the platform default charset, the form used
		// by HTTP Basic authorization.
		String auth = user + ':' + password;
		return new String(Base64.encodeBase64(auth.getBytes()));
	}

	private void deleteCertificate(RestClientx clientx, JSONObject info) {
		final String METHOD_NAME = "deleteCertificate";
		logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { clientx, info });

		// Without a registry service nothing is deleted and only a warning is logged.
		if (null != registrySvc) {
			try {
				registrySvc.deleteCertificate(clientx, (String) info.get("cloud_group"), SHARED_SERVICE_NAME, SHARED_SERVICE_VERSION);
			} catch (CredentialExpiredException e) {
				// Each failure is sent to FFDC and logged at FINE only, then swallowed, so
				// deleteService still completes.
				FFDCFilter.processException(e, this.getClass().getName(), "deleteCertificate", this, new Object[] { clientx, info });

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Error deleting cerificate, credential have expired ", e);
				}
			} catch (HttpException e) {
				FFDCFilter.processException(e, this.getClass().getName(), "deleteCertificate", this, new Object[] { clientx, info });

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Error deleting cerificate, HTTP error code: " + e.getStatusCode(), e);
				}
			} catch (MaestroSecurityException e) {
				FFDCFilter.processException(e, this.getClass().getName(), "deleteCertificate", this, new Object[] { clientx, info });

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Error deleting cerificate, security exception ", e);
				}
			}
		} else {
			logger.log(Level.WARNING, "Registry service is null, Certificate was not stored properly");
		}

		logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	private JSONObject generateCertificate(JSONObject info, RestClient client) throws Exception {
		// if client is an instance of RestClientx, then we can reuse it, else we will create one
		boolean useClient = (client instanceof RestClientx);
		RestClientx clientx = null;
		if (useClient) {
			clientx = (RestClientx) client;
		} else {
			Subject user = SecurityContextHelper.getCurrentSubject();
			// A client created here is owned by this method and closed in the finally block; a
			// passed-in client is left open for the caller.
			clientx = commonSvc.getRestClient(user);
		}

		try {
			logger.logp(Level.FINE, CLASS_NAME, "generateCertificate", "this.certSvc=", certSvc);
			SelfSignedCertificate sscert = certSvc.createSelfSignedCertificate("cn=XSA, ou=PureScale, o=ExampleCorp, c=US", 2048, 7300, new Date());

			Certificate cert = sscert.getCertificate();
			// This unwrapped Base64 text is what the caller gets as proxyCert; only the registry
			// copy is split into PEM lines.
			String encodedCert = DatatypeConverter.printBase64Binary(cert.getEncoded());

			// Break Base64 certificate data into PEM format lines
			// -----BEGIN CERTIFICATE-----
			// Base64Data
			// -----END CERTIFICATE-----
			int len = encodedCert.length();
			StringBuilder sb = new StringBuilder();

			sb.append("-----BEGIN CERTIFICATE-----\n");
			// Emits 64-character lines. For example, 150 characters give lines of 64, 64 and 22,
			// while 128 characters give exactly two lines, because end >= len appends the tail and
			// stops without an empty line. Empty input gives only the two marker lines.
			for (int start = 0; start < len;) {
				int end = start + 64;

				if (end >= len) {
					sb.append(encodedCert, start, len).append('\n');
					break;
				}

				sb.append(encodedCert, start, end).append('\n');

				start = end;
			}
			sb.append("-----END CERTIFICATE-----");

			logger.logp(Level.FINE, CLASS_NAME, "generateCert", "sb = " + sb.toString());

			// now write the certificate to the registry
			if (null != registrySvc) {
				// Stored under the cloud group from the service info, with the shared service name
				// and version; deleteCertificate uses the same key.
				registrySvc.putCertificate(clientx, sb.toString(), (String) info.get("cloud_group"), SHARED_SERVICE_NAME, SHARED_SERVICE_VERSION);
			} else {
				logger.log(Level.WARNING, "Registry service is null, Certificate was not stored properly");
			}

			JSONObject rc = new JSONObject();
			rc.put("proxyCert", encodedCert);
			// The private key's encoded bytes are returned in Base64 beside the certificate.
			rc.put("proxyKey", DatatypeConverter.printBase64Binary(sscert.getKey().getEncoded()));

			return rc;
		} catch (Exception e) {
			// Reports to FFDC and rethrows, so createService fails instead of returning a service
			// without a certificate.
			FFDCFilter.processException(e, this.getClass().getName(), "generateCertificate", this);
			throw e;
		} finally {
			if (!useClient)
				clientx.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StateAndDescription createService(String name, JSONObject info, RestClient restClient) throws Exception {
		final String METHOD = "createService";
		logger.logp(Level.FINE, CLASS_NAME, "createService", "createService entering");

		// Any failure from certificate generation propagates out, so no AVAILABLE state is
		// returned in that case.
		JSONObject data = generateCertificate(info, restClient);

		StateAndDescription state = new StateAndDescription(ServiceProvisioner.State.AVAILABLE, data);

		logger.logp(Level.FINE, CLASS_NAME, "createService", "createService returning " + state.state);
		return state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StateAndDescription deleteService(String name, JSONObject info, RestClient client) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteService", "info = " + info.toString());
		}

		// delete the certificate we put in the registry
		// if client is an instance of RestClientx, then we can reuse it, else we will create one
		boolean useClient = (client instanceof RestClientx);
		RestClientx clientx = null;
		if (useClient) {
			clientx = (RestClientx) client;
		} else {
			Subject user = SecurityContextHelper.getCurrentSubject();
			clientx = commonSvc.getRestClient(user);
		}

		try {
			// Failures inside are swallowed, so the finally block only has to close a client
			// opened here.
			deleteCertificate(clientx, info);
		} finally {
			if (!useClient)
				clientx.close();
		}

		return new StateAndDescription(ServiceProvisioner.State.DELETED, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StateAndDescription getServiceStateAndDescription(String name, JSONObject info, RestClient restClient) {
		// Defaults to DELETED with no description; non-null info counts as an available service
		// and is returned as its description.
		StateAndDescription rc = new StateAndDescription(ServiceProvisioner.State.DELETED, null);

		if (null != info) {
			rc.state = ServiceProvisioner.State.AVAILABLE;
			rc.serviceDescription = info;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getServiceStateAndDescription", "info = " + info);
		}

		return rc;
	}
}
