// Stand-in for the platform kernel's security error.
package com.ibm.maestro.common.http;

@SuppressWarnings("serial")
public class MaestroSecurityException extends Exception {
}
