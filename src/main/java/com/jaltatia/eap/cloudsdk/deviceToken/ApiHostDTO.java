/*
 * Mutable holder for two strings, a validate host and a region server URL. Both start as null and
 * are set and read only through plain setters and getters.
 */
package com.jaltatia.eap.cloudsdk.deviceToken;

public class ApiHostDTO {

    private String validateHost;
    private String regionServerUrl;

    public String getValidateHost() {
        return validateHost;
    }

    public String getRegionServerUrl() {
        return regionServerUrl;
    }

    public void setValidateHost(String validateHost) {
        this.validateHost = validateHost;
    }

    public void setRegionServerUrl(String regionServerUrl) {
        this.regionServerUrl = regionServerUrl;
    }
}
