/*
 * Resolves the host names and ports of four cloud entry points from JVM system properties the
 * first time any getter runs, and falls back to built-in default hosts when a property is absent.
 * Every getter first calls firstLoading. That method is synchronized and guarded by FIRST_LOADING,
 * so the parsing runs once and later calls return the stored static values. Each domain field
 * first holds its system property key and is then overwritten with the resolved host, so the key
 * can no longer be read from it after loading.
 */
package com.jaltatia.eap.cloudsdk;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyHolder {

    private static final Logger logger = LoggerFactory.getLogger(PropertyHolder.class);

    /**
     * Stays true until the last step of firstLoading, so a call that fails before that step leaves
     * it true.
     */
    static AtomicBoolean FIRST_LOADING = new AtomicBoolean(true);

    /**
     * Holds the system property key until firstLoading replaces it with the host.
     */
    private static String SEF_ENTRY_DOMAIN = "cloudaccess.sef.entry.url";

    /**
     * Stays 443 unless the property value carries a valid port part.
     */
    private static Integer SEF_ENTRY_PORT = 443;

    private static String DEVICE_ENTRY_DOMAIN = "cloudaccess.device.entry.url";

    private static Integer DEVICE_ENTRY_PORT = 443;

    private static String WAP_ENTRY_DOMAIN = "cloudaccess.wap.entry.url";

    private static String API_ENTRY_DOMAIN = "cloudaccess.api.entry.url";

    static synchronized void firstLoading() {
        if (FIRST_LOADING.get()) {

            // 根据配置分别对四种域名进行处理
            if (Objects.isNull(System.getProperty(SEF_ENTRY_DOMAIN))) {
                SEF_ENTRY_DOMAIN = "sef-gateway.service.example";
                logger.info("Use default SEF entry domain.");
            } else {
                // Example: "host.example:8443/path" splits into "host.example" and "8443/path",
                // and the host is the first piece. A value without a colon gives one piece, so the
                // default port stays.
                String[] urlStrings = System.getProperty(SEF_ENTRY_DOMAIN).split(":");
                SEF_ENTRY_DOMAIN = urlStrings[0];

                // A port is read only when there are exactly two colon-separated pieces.
                if (urlStrings.length == 2) {
                    // "8443/path" splits into "8443" and "path", and the first piece becomes the
                    // port. Integer.valueOf throws NumberFormatException for non-numeric text.
                    String[] portSplits = urlStrings[1].split("/");
                    if (portSplits.length == 1 || portSplits.length == 2) {
                        SEF_ENTRY_PORT = Integer.valueOf(portSplits[0]);
                    } else {
                        // Reached for a port part such as "8443/a/b", which splits into three
                        // pieces; the port keeps its previous value.
                        logger.error("Obtaining cloud SEF entry port is illegality.");
                    }
                }
            }
            if (Objects.isNull(System.getProperty(DEVICE_ENTRY_DOMAIN))) {
                DEVICE_ENTRY_DOMAIN = "controller-gateway.service.example";
                logger.info("Use default cloud controller entry domain.");
            } else {
                String[] urlStrings = System.getProperty(DEVICE_ENTRY_DOMAIN).split(":");
                DEVICE_ENTRY_DOMAIN = urlStrings[0];

                if (urlStrings.length == 2) {
                    String[] portSplits = urlStrings[1].split("/");
                    if (portSplits.length == 1 || portSplits.length == 2) {
                        DEVICE_ENTRY_PORT = Integer.valueOf(portSplits[0]);
                    } else {
                        logger.error("Obtaining cloud controller entry port is illegality.");
                    }
                }
            }
            if (Objects.isNull(System.getProperty(WAP_ENTRY_DOMAIN))) {
                WAP_ENTRY_DOMAIN = "app-gateway.service.example";
                logger.info("Use default APP service access domain.");
            } else {
                // Only the text before the first colon is kept, and no port is read for this entry
                // point.
                String[] urlStrings = System.getProperty(WAP_ENTRY_DOMAIN).split(":");
                WAP_ENTRY_DOMAIN = urlStrings[0];
            }
            if (Objects.isNull(System.getProperty(API_ENTRY_DOMAIN))) {
                API_ENTRY_DOMAIN = "interface-gateway.service.example";
                logger.info("Use default cloud api entry domain.");
            } else {
                String[] urlStrings = System.getProperty(API_ENTRY_DOMAIN).split(":");
                API_ENTRY_DOMAIN = urlStrings[0];
            }
            // Cleared only after all four entries are resolved, so concurrent callers blocked on
            // the lock see finished values.
            FIRST_LOADING.getAndSet(false);
        }
    }

    public static String getSefDomain() {
        firstLoading();
        return SEF_ENTRY_DOMAIN;
    }

    public static Integer getSefPort() {
        firstLoading();
        return SEF_ENTRY_PORT;
    }

    public static String getDeviceDomain() {
        firstLoading();
        return DEVICE_ENTRY_DOMAIN;
    }

    public static Integer getDevicePort() {
        firstLoading();
        return DEVICE_ENTRY_PORT;
    }

    public static String getWapDomain() {
        firstLoading();
        return WAP_ENTRY_DOMAIN;
    }

    public static String getApiDomain() {
        firstLoading();
        return API_ENTRY_DOMAIN;
    }
}
