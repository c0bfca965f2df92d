/*
 * Holds the notifications framework version, build and protocol version as string constants.
 */
package ru.pelraro.mrgservice;

/**
 * Only version here.
 */

public class MRGSNotificationsVersion {
    public static final String FRAMEWORK_VERSION = "4.2.5";
    public static final String FRAMEWORK_BUILD = "11298";
    public static final String PROTOCOL_VERSION = "1.0";
}
