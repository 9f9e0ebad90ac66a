// Stand-in for the platform kernel's pair of a self-signed certificate and its private key.
package com.ibm.maestro.common.utils;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class SelfSignedCertificate {
	private final Certificate certificate;
	private final PrivateKey key;

	public SelfSignedCertificate(Certificate certificate, PrivateKey key) {
		this.certificate = certificate;
		this.key = key;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getKey() {
		return key;
	}
}
