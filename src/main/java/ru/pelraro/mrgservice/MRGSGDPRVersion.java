/*
 * Version constants for the GDPR module, read by MRGSGDPRModule when it builds its "version:build"
 * string.
 */
package ru.pelraro.mrgservice;

public class MRGSGDPRVersion {
    /************************************************************************************/
    public static final String FRAMEWORK_VERSION = "4.2.5";
    
    public static final String PROTOCOL_VERSION = "1.0";
    public static final String FRAMEWORK_BUILD = "11298";
    /************************************************************************************/
}
