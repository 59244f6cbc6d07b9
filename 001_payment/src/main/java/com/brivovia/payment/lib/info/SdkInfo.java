package com.brivovia.payment.lib.info;

/**
 * Facts about the SDK's host.
 */
public class SdkInfo {

    /** The platform string the host registered with. */
    public static String platform;
}
