package com.jaltatia.eap.cloudsdk.client;

import org.json.JSONObject;

/**
 * The delegate class which helps the client deal with the response from the cloud
 */
public interface IResponseDelegate {
   
	   /** Deal with the response for the request to the cloud according the method of the request
	 * 
	 * @param response
	 * 				The response for the request the client has sent to the cloud
	 */
	public void onResponse(JSONObject response);

}
