/*
 * Mutable holder pairing an API host description with a device token, so both can be passed as one
 * request argument; it does no validation, and either field stays null until set.
 */
package com.jaltatia.eap.cloudsdk.model;

import com.jaltatia.eap.cloudsdk.deviceToken.ApiHostDTO;
import com.jaltatia.eap.cloudsdk.deviceToken.DeviceTokenDTO;

public class ApiClientReqDTO {
    private ApiHostDTO apiHostDTO;
    private DeviceTokenDTO deviceTokenDTO;

    public ApiHostDTO getApiHostDTO() {
        return apiHostDTO;
    }

    public void setApiHostDTO(ApiHostDTO apiHostDTO) {
        this.apiHostDTO = apiHostDTO;
    }

    public DeviceTokenDTO getDeviceTokenDTO() {
        return deviceTokenDTO;
    }

    public void setDeviceTokenDTO(DeviceTokenDTO deviceTokenDTO) {
        this.deviceTokenDTO = deviceTokenDTO;
    }
}
