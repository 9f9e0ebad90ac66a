// Stand-in for the platform kernel: the service it calls to create, delete and query a shared
// service.
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;

import org.apache.wink.client.RestClient;

public interface ServiceProvisioner {
	enum State {
		AVAILABLE, DELETED
	}

	class StateAndDescription {
		public State state;
		public JSONObject serviceDescription;

		public StateAndDescription(State state, JSONObject serviceDescription) {
			this.state = state;
			this.serviceDescription = serviceDescription;
		}
	}

	StateAndDescription createService(String name, JSONObject info, RestClient restClient) throws Exception;

	StateAndDescription deleteService(String name, JSONObject info, RestClient restClient);

	StateAndDescription getServiceStateAndDescription(String name, JSONObject info, RestClient restClient);
}
