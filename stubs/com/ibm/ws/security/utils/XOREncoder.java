// Stand-in for the application server's password encoder. Only the private, uncalled
// ELBServiceProvisioner.generateSHAuth uses it, so it decodes nothing.
package com.ibm.ws.security.utils;

public class XOREncoder {
	public static String decode(String encoded) {
		throw new UnsupportedOperationException("Not available outside the application server");
	}
}
