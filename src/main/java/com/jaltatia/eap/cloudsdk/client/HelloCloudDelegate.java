package com.jaltatia.eap.cloudsdk.client;

import com.jaltatia.eap.cloudsdk.DeviceInfo;
import com.jaltatia.eap.cloudsdk.IDeviceMgmt;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The delegate class used for the hello cloud client which give necessary device information
 */
public abstract class HelloCloudDelegate implements IResponseDelegate {
	private IDeviceMgmt deviceMgmt;

	/**
	 * Set the delegate device management object for the hello cloud delegate
	 * 
	 * @param deviceMgmt
	 * 					The device management object
	 */
	public HelloCloudDelegate(IDeviceMgmt deviceMgmt){
		this.deviceMgmt = deviceMgmt;
	}

	/**
	 * Get The parameters for the hello cloud request by the device information of the device
	 * 
	 * @return The parameters for the hello cloud request
	 */
	public final JSONObject getRequestParams() {
		DeviceInfo devInfo = deviceMgmt.getDeviceInfo();
		if (devInfo == null) {
			// HelloCloud treats this null as a cue to send the hello cloud request without params.
			return null;
		}
		
		// Any failing field makes the whole params object unusable. Most strings need
		// non-whitespace text. Alias only needs to be non-empty, so a value of spaces passes.
		// cloudUserName, fwVer, ip and mask only need to be non-null, so empty strings pass.
		if (StringUtils.isBlank(devInfo.getDeviceId())			||
			devInfo.getCloudUserName() == null					||
			StringUtils.isBlank(devInfo.getDeviceName())  		||
			StringUtils.isEmpty(devInfo.getAlias())  		 	||
			StringUtils.isBlank(devInfo.getDeviceMac())  		||
			StringUtils.isBlank(devInfo.getHwId())  			||
			StringUtils.isBlank(devInfo.getDeviceModel()) 		||
			StringUtils.isBlank(devInfo.getDeviceHwVer()) 		||
			StringUtils.isBlank(devInfo.getDeviceType()) 		||
			StringUtils.isBlank(devInfo.getFwId()) 				||
			StringUtils.isBlank(devInfo.getOemId()) 			||
			devInfo.getFwVer() == null 							||
			devInfo.getIp() == null 							||
			devInfo.getMask() == null		 					||
			StringUtils.isBlank(devInfo.getControllerVersion())) {
			return null;
		}
		
		// These keys are the HelloCloud constants. For the SEF client the hwId put here is read
		// back when the authCode is computed.
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put(HelloCloud.KEY_DEVICE_ID,  devInfo.getDeviceId());
		deviceInfo.put(HelloCloud.KEY_CLOUD_USER_NAME,  devInfo.getCloudUserName());
		deviceInfo.put(HelloCloud.KEY_DEVICE_NAME,  devInfo.getDeviceName());
		deviceInfo.put(HelloCloud.KEY_ALIAS,  devInfo.getAlias());
		deviceInfo.put(HelloCloud.KEY_DEVICE_MAC,  devInfo.getDeviceMac());
		deviceInfo.put(HelloCloud.KEY_HW_ID,  devInfo.getHwId());
		deviceInfo.put(HelloCloud.KEY_DEVICE_MODEL,  devInfo.getDeviceModel());
		deviceInfo.put(HelloCloud.KEY_DEVICE_HW_VER,  devInfo.getDeviceHwVer());
		deviceInfo.put(HelloCloud.KEY_DEVICE_TYPE,  devInfo.getDeviceType());
		deviceInfo.put(HelloCloud.KEY_FW_ID,  devInfo.getFwId());
		deviceInfo.put(HelloCloud.KEY_OEM_ID,  devInfo.getOemId());
		deviceInfo.put(HelloCloud.KEY_FW_VER,  devInfo.getFwVer());
		deviceInfo.put(HelloCloud.KEY_IP,  devInfo.getIp());
		deviceInfo.put(HelloCloud.KEY_MASK,  devInfo.getMask());
		deviceInfo.put(HelloCloud.KEY_CONTROLLER_VERSION,  devInfo.getControllerVersion());
		
		return deviceInfo;
	}
	
	/**
	 * Deal with response for the hello cloud request
	 */
	@Override
    public abstract void onResponse(JSONObject response);

	
    /**
     * Get the device information management object
     * 
     * @return The device information management object
     */
	public IDeviceMgmt getDeviceInfoMgmt() {
		return deviceMgmt;
	}


}
