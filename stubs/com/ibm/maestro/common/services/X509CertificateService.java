// Stand-in for the platform kernel's certificate service, made with BouncyCastle.
package com.ibm.maestro.common.services;

import com.ibm.maestro.common.utils.SelfSignedCertificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertificateService {
	/**
	 * Makes an RSA key pair of keySize bits and a certificate for dn, signed with its own key,
	 * valid from notBefore for validityDays days.
	 */
	public SelfSignedCertificate createSelfSignedCertificate(String dn, int keySize, int validityDays, Date notBefore) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(keySize);
		KeyPair pair = generator.generateKeyPair();
		X500Principal name = new X500Principal(dn);
		Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(validityDays));
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()), notBefore, notAfter, name, pair.getPublic());
		return new SelfSignedCertificate(new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))), pair.getPrivate());
	}
}
