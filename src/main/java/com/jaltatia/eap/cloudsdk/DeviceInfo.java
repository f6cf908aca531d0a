/*
 * Holds a device's descriptive fields as plain strings and turns them into a JSON object.
 * toJSONObject writes fields only when validateLegality passes and otherwise returns an empty
 * object, so a caller gets either every key or none. The three validate methods share the same
 * per-field rules and differ only in whether deviceId and cloudUserName are checked. On failure
 * each logs, field by field, whether that field failed. Setters do no checking, so any mix of
 * values can be held until a check runs, and omadacId is neither checked nor written to the JSON.
 */
package com.jaltatia.eap.cloudsdk;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {
    private static final Logger logger = LoggerFactory.getLogger(DeviceInfo.class);

    private String deviceId;
    private String cloudUserName;
    private String deviceName;
    private String alias;
    private String deviceMac;
    private String hwId;
    private String deviceModel;
    private String deviceHwVer;
    private String deviceType;
    private String fwId;
    private String oemId;
    private String fwVer;
    private String ip;
    private String mask;
    private String omadacId;
    private String controllerVersion;

	public String getDeviceId() {
        return deviceId;
    }
	public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
	public String getCloudUserName() {
        return cloudUserName;
    }
	public void setCloudUserName(String cloudUserName) {
        this.cloudUserName = cloudUserName;
    }
	public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
	public String getAlias() {
        return alias;
    }
	public void setAlias(String alias) {
        this.alias = alias;
    }
	public String getDeviceMac() {
        return deviceMac;
    }
	public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
	public String getHwId() {
        return hwId;
    }
	public void setHwId(String hwId) {
        this.hwId = hwId;
    }
	public String getDeviceModel() {
        return deviceModel;
    }
	public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

	public String getDeviceHwVer() {
        return deviceHwVer;
    }
	public void setDeviceHwVer(String deviceHwVer) {
        this.deviceHwVer = deviceHwVer;
    }
	public String getDeviceType() {
        return deviceType;
    }
	public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
	public String getFwId() {
        return fwId;
    }
	public void setFwId(String fwId) {
        this.fwId = fwId;
    }
	public String getOemId() {
        return oemId;
    }
	public void setOemId(String oemId) {
        this.oemId = oemId;
    }
	public String getFwVer() {
        return fwVer;
    }
	public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }
	public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
	public String getMask() {
        return mask;
    }
	public void setMask(String mask) {
        this.mask = mask;
    }
	public String getOmadacId() {
		return omadacId;
	}
	public void setOmadacId(String omadacId) {
		this.omadacId = omadacId;
	}
	public String getControllerVersion() {
		return controllerVersion;
	}
	public void setControllerVersion(String controllerVersion) {
		this.controllerVersion = controllerVersion;
	}
	
	public JSONObject toJSONObject() {
        JSONObject deviceInfo = new JSONObject();
        // The failed check has already logged which fields broke the rules, so only the empty
        // object is returned.
        if (!validateLegality()) {
            return deviceInfo;
        }
        // After validation passes every value is non-null, so each key is written; cloudUserName,
        // fwVer, ip and mask may still be empty or blank strings.
        deviceInfo.put("deviceId", this.deviceId);
        deviceInfo.put("cloudUserName", this.cloudUserName);
        deviceInfo.put("deviceName", this.deviceName);
        deviceInfo.put("alias", this.alias);
        deviceInfo.put("deviceMac", this.deviceMac);
        deviceInfo.put("hwId", this.hwId);
        deviceInfo.put("deviceModel", this.deviceModel);
        deviceInfo.put("deviceHwVer", this.deviceHwVer);
        deviceInfo.put("deviceType", this.deviceType);
        deviceInfo.put("fwId", this.fwId);
        deviceInfo.put("oemId", this.oemId);
        deviceInfo.put("fwVer", this.fwVer);
        deviceInfo.put("ip", this.ip);
        deviceInfo.put("mask", this.mask);
        deviceInfo.put("controllerVersion", this.controllerVersion);
        return deviceInfo;
    }

    public boolean validateLegality() {
        // There are three levels of strictness: most fields must be non-blank (not null, empty or
        // whitespace only), alias only non-empty, and cloudUserName, fwVer, ip and mask only
        // non-null. For example, an alias of " " passes, a deviceName of " " fails, and an ip of
        // "" passes.
        if ((!StringUtils.isBlank(deviceId)) && (cloudUserName != null) && (!StringUtils.isBlank(deviceName))
                && (!StringUtils.isEmpty(alias)) && (!StringUtils.isBlank(deviceMac))
                && (!StringUtils.isBlank(hwId)) && (!StringUtils.isBlank(deviceModel))
                && (!StringUtils.isBlank(deviceHwVer)) && (!StringUtils.isBlank(deviceType))
                && (!StringUtils.isBlank(fwId)) && (!StringUtils.isBlank(oemId))
                && (fwVer != null) && (ip != null) && (mask != null)
                && (!StringUtils.isBlank(controllerVersion))) {
            return true;
        } else {
            // Each placeholder gets true when that field failed, so the log shows which fields
            // broke the rules without printing their values.
            logger.warn(
                    "failed to validate Legality, deviceId {}, cloudUserName {}, deviceName {}, alias {}, deviceMac {},"
                            + " hwId {}, deviceModel {}, deviceHwVer {}, deviceType {}, fwId {}, oemId {}, fwVer {},"
                            + " ip {}, mask {}, controllerVersion {}",
                    StringUtils.isBlank(deviceId), cloudUserName == null,
                    StringUtils.isBlank(deviceName), StringUtils.isEmpty(alias),
                    StringUtils.isBlank(deviceMac), StringUtils.isBlank(hwId),
                    StringUtils.isBlank(deviceModel), StringUtils.isBlank(deviceHwVer),
                    StringUtils.isBlank(deviceType), StringUtils.isBlank(fwId),
                    StringUtils.isBlank(oemId), fwVer == null,
                    ip == null, mask == null,
                    StringUtils.isBlank(controllerVersion));
        }
        // Reached only after the failure branch has logged.
        return false;
    }

    public boolean validateLegalityWithoutDeviceId() {
        // Same rules as validateLegality with the deviceId check dropped.
        if ((cloudUserName != null) && (!StringUtils.isBlank(deviceName))
                && (!StringUtils.isEmpty(alias)) && (!StringUtils.isBlank(deviceMac))
                && (!StringUtils.isBlank(hwId)) && (!StringUtils.isBlank(deviceModel))
                && (!StringUtils.isBlank(deviceHwVer)) && (!StringUtils.isBlank(deviceType))
                && (!StringUtils.isBlank(fwId)) && (!StringUtils.isBlank(oemId))
                && (fwVer != null) && (ip != null) && (mask != null)
                && (!StringUtils.isBlank(controllerVersion))) {
            return true;
        } else {
            // Same per-field true-means-failed flags as validateLegality, minus deviceId.
            logger.warn(
                    "failed to validate Legality Without DeviceId, cloudUserName {}, deviceName {}, alias {}, deviceMac {},"
                            + " hwId {}, deviceModel {}, deviceHwVer {}, deviceType {}, fwId {}, oemId {}, fwVer {},"
                            + " ip {}, mask {}, controllerVersion {}",
                    cloudUserName == null,
                    StringUtils.isBlank(deviceName), StringUtils.isEmpty(alias),
                    StringUtils.isBlank(deviceMac), StringUtils.isBlank(hwId),
                    StringUtils.isBlank(deviceModel), StringUtils.isBlank(deviceHwVer),
                    StringUtils.isBlank(deviceType), StringUtils.isBlank(fwId),
                    StringUtils.isBlank(oemId), fwVer == null,
                    ip == null, mask == null,
                    StringUtils.isBlank(controllerVersion));
        }
        return false;
    }

    public boolean validateLegalityWithoutDeviceIdAndCloudUsername() {
        // Same rules again, now without the deviceId and cloudUserName checks.
        if ((!StringUtils.isBlank(deviceName)) && (!StringUtils.isEmpty(alias)) && (!StringUtils.isBlank(deviceMac))
                && (!StringUtils.isBlank(hwId)) && (!StringUtils.isBlank(deviceModel))
                && (!StringUtils.isBlank(deviceHwVer)) && (!StringUtils.isBlank(deviceType))
                && (!StringUtils.isBlank(fwId)) && (!StringUtils.isBlank(oemId))
                && (fwVer != null) && (ip != null) && (mask != null)
                && (!StringUtils.isBlank(controllerVersion))) {
            return true;
        } else {
            // Logs the per-field failure flags for the remaining thirteen fields.
            logger.warn(
                    "failed to validate Legality Without DeviceId And CloudUsername, deviceName {}, alias {}, deviceMac {},"
                            + " hwId {}, deviceModel {}, deviceHwVer {}, deviceType {}, fwId {}, oemId {}, fwVer {},"
                            + " ip {}, mask {}, controllerVersion {}",
                    StringUtils.isBlank(deviceName), StringUtils.isEmpty(alias),
                    StringUtils.isBlank(deviceMac), StringUtils.isBlank(hwId),
                    StringUtils.isBlank(deviceModel), StringUtils.isBlank(deviceHwVer),
                    StringUtils.isBlank(deviceType), StringUtils.isBlank(fwId),
                    StringUtils.isBlank(oemId), fwVer == null,
                    ip == null, mask == null,
                    StringUtils.isBlank(controllerVersion));
        }
        return false;
    }
}
