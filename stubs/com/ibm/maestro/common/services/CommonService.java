// Stand-in for the platform kernel's common services: hands out REST clients.
package com.ibm.maestro.common.services;

import com.ibm.maestro.common.http.RestClientx;

import javax.security.auth.Subject;

public class CommonService {
	public RestClientx getRestClient(Subject subject) {
		return new RestClientx();
	}
}
