// Stand-in for the platform kernel's HTTP error, carrying the status code.
package com.ibm.maestro.common.http;

@SuppressWarnings("serial")
public class HttpException extends Exception {
	private final int statusCode;

	public HttpException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
