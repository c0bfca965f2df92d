/*
 * Version constants for the analytics module; MRGSAnalyticsModule reports its version and build
 * from them.
 */
package ru.pelraro.mrgservice;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MRGSAnalyticsVersion {

    public static final String FRAMEWORK_VERSION = "4.2.5";

    public static final String PROTOCOL_VERSION = "1.0";

    public static final String FRAMEWORK_BUILD = "11298";
}
