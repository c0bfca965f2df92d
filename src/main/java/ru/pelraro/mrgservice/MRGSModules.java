/*
 * Names the SDK's modules as string constants. MODULES lists all twelve of them, each once, in an
 * order that differs from the declaration order. The class is abstract and has only static
 * members.
 */
package ru.pelraro.mrgservice;

abstract class MRGSModules {

    static final String MRGS_GDPR = "MRGSGDPRModule";

    // names of modules
    static final String MRGS_FIREBASE = "MRGSFirebaseModule";
    static final String MRGS_BILLING = "MRGSBillingModule";
    static final String MRGS_MYTARGET = "MRGSMyTargetModule";
    static final String MRGS_ANALYTICS = "MRGSAnalyticsModule";
    static final String MRGS_RECSYS = "MRGSRecommendationsModule";
    static final String MRGS_AUTHENTICATION = "MRGSAuthenticationModule";
    static final String MRGS_MYTRACKER = "MRGSMyTrackerModule";
    static final String MRGS_NOTIFICATIONS = "MRGSNotificationsModule";
    static final String MRGS_GC = "MRGSGameCenterModule";
    static final String MRGS_ADVERTISING = "MRGSAdvertisingModule";
    static final String MRGS_SUPPORT = "MRGSSupportModule";

    static final String[] MODULES = new String[] { MRGS_MYTRACKER, MRGS_BILLING, MRGS_NOTIFICATIONS, MRGS_GDPR
            , MRGS_SUPPORT, MRGS_ANALYTICS, MRGS_FIREBASE, MRGS_ADVERTISING, MRGS_GC, MRGS_MYTARGET, MRGS_AUTHENTICATION, MRGS_RECSYS };

}
