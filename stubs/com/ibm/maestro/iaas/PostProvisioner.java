// Stand-in for the platform kernel: the service it calls after a deployment is provisioned.
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;

import org.apache.wink.client.RestClient;

public interface PostProvisioner {
	void provisioned(JSONObject topology, JSONObject deployment, RestClient restClient);
}
