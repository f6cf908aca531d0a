package com.jaltatia.eap.cloudsdk;

import com.jaltatia.eap.cloudsdk.deviceToken.DeviceTokenDTO;
import com.jaltatia.eap.cloudsdk.model.ApiClientReqDTO;

/**
 * Use to get device info, required
 */
public interface IDeviceMgmt {
	/**
	 * get the device information from the controller core logic
	 */
	DeviceInfo getDeviceInfo();
	
	DeviceTokenDTO getDeviceTokenFromController();
	
	void setDeviceTokenForController(DeviceTokenDTO tokenDtos);
	
	Boolean needGetTokenFromontroller();
	
	Boolean needValidateRefreshInfo();
	
	String getDeviceSecretFromController();
	
	/**
	 * Implementations that do not override this report STANDALONE.
	 */
	default SystemMode getCurrentSystemMode() {
		return SystemMode.STANDALONE;
	}
	
	/**
	 * Null by default.
	 */
	default ApiClientReqDTO getApiClientReqFromMaster() {
	    return null;
	}
	
	/**
	 * No-op by default.
	 */
	default void notifyMasterUpdateToken() {
    }
}
