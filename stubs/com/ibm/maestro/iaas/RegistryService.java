// Stand-in for the platform kernel's registry of shared service certificates: keeps them in
// memory by cloud group, service name and version.
package com.ibm.maestro.iaas;

import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.RestClientx;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.CredentialExpiredException;

public class RegistryService {
	private final Map<String, String> certificates = new HashMap<String, String>();

	public void putCertificate(RestClientx client, String certificate, String cloudGroup, String serviceName, String serviceVersion) {
		certificates.put(key(cloudGroup, serviceName, serviceVersion), certificate);
	}

	public void deleteCertificate(RestClientx client, String cloudGroup, String serviceName, String serviceVersion) throws CredentialExpiredException, HttpException, MaestroSecurityException {
		if (null == certificates.remove(key(cloudGroup, serviceName, serviceVersion))) {
			throw new HttpException(404, "No certificate for " + key(cloudGroup, serviceName, serviceVersion));
		}
	}

	public String getCertificate(String cloudGroup, String serviceName, String serviceVersion) {
		return certificates.get(key(cloudGroup, serviceName, serviceVersion));
	}

	private static String key(String cloudGroup, String serviceName, String serviceVersion) {
		return cloudGroup + "/" + serviceName + "/" + serviceVersion;
	}
}
