// Stand-in for the platform kernel's authenticated REST client. The host's connections are not
// had here, so there is nothing to release on close.
package com.ibm.maestro.common.http;

import org.apache.wink.client.RestClient;

public class RestClientx extends RestClient {
	public void close() {
	}
}
