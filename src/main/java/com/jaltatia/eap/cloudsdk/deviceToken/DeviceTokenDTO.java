/*
 * Mutable holder pairing a device token string with a boxed Long expiry value. It is filled either
 * through the two-argument constructor or through setters after the no-argument one, so expiresIn
 * may be null.
 */
package com.jaltatia.eap.cloudsdk.deviceToken;

public class DeviceTokenDTO {

    private String deviceToken;
    private Long expiresIn;

    public String getDeviceToken() {
        return deviceToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public DeviceTokenDTO(String deviceToken, Long expiresIn) {
        this.deviceToken = deviceToken;
        this.expiresIn = expiresIn;
    }

    public DeviceTokenDTO() {
    }
}
