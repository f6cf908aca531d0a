/*
 * Holds two string constants for a primary and a subsystem network; the private constructor
 * prevents instances.
 */
package com.jaltatia.eap.cloudsdk.constant;

public class ClientConstants {
    private ClientConstants() {}

    /**
     * 主网络
     */
    public static final String PRIMARY = "PRIMARY";
    /***
     * 子网络
     */
    public static final String SUBSYSTEM = "SUBSYSTEM";


}
