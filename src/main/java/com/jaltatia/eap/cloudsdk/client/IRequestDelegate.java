package com.jaltatia.eap.cloudsdk.client;

import org.json.JSONObject;

/** 
 * The delegate class which helps the client deal with the request from the cloud
 */
public interface IRequestDelegate {
   
	/** 
	 * Deal with the request according to the method of the request
	 * 
	 * @param request
	 * 				The request from the cloud
	 * @return The response for the request to the cloud
	 */
	public JSONObject onRequest(JSONObject request);

}
