/*
 * Reports advertising failures as metrics. Each method sends MRGSMetrics.addMetric a fixed
 * negative code for its failure kind, a count of 1, a zero, and the campaign id parsed as an
 * integer.
 */
package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSMetrics;

public class AdvertisingMetrics {

    private static final int APP_WAS_CLOSED = -8;
    private static final int APP_CRASHED = -9;
    private static final int CONTENT_LOADING_ERROR = -10;
    private static final int HASH_CHECKING_ERROR = -11;
    private static final int LOCAL_HASH_CHECKING_ERROR = -12;
    private static final int LINK_CHECKING_ERROR = -14;
    private static final int ZIP_EXTRACT_ERROR = -15;

    public static void appWasClosed(String campaignId) {
        // Integer.valueOf throws NumberFormatException when campaignId is null or not a decimal
        // integer. This holds for every method here, so callers must pass numeric ids.
        MRGSMetrics.addMetric(APP_WAS_CLOSED, 1, 0, Integer.valueOf(campaignId));
    }

    public static void appCrashed(String campaignId) {
        MRGSMetrics.addMetric(APP_CRASHED, 1, 0, Integer.valueOf(campaignId));
    }

    public static void contentLoadingError(String campaignId) {
        MRGSMetrics.addMetric(CONTENT_LOADING_ERROR, 1, 0, Integer.valueOf(campaignId));
    }

    public static void hashCheckingError(String campaignId) {
        MRGSMetrics.addMetric(HASH_CHECKING_ERROR, 1, 0, Integer.valueOf(campaignId));
    }

    public static void localHashCheckingError(String campaignId) {
        MRGSMetrics.addMetric(LOCAL_HASH_CHECKING_ERROR, 1, 0, Integer.valueOf(campaignId));
    }

    public static void linkCheckingError(String campaignId) {
        MRGSMetrics.addMetric(LINK_CHECKING_ERROR, 1, 0, Integer.valueOf(campaignId));
    }

    public static void zipExtractError(String campaignId) {
        MRGSMetrics.addMetric(ZIP_EXTRACT_ERROR, 1, 0, Integer.valueOf(campaignId));
    }
}
