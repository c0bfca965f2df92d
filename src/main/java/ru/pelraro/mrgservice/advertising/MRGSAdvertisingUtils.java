/*
 * Derives file names and on-disk paths for a campaign's image, video and playable assets. It also
 * picks an image size for the screen, checks that a campaign has the asset its type needs,
 * validates links and caches the default user agent. Every local path sits in a folder named by
 * the campaign id under a root the caller gives. A file name is the last "/"-separated segment of
 * its asset URL, and the name-based helpers return null when that URL is empty.
 */
package ru.pelraro.mrgservice.advertising;

import android.content.Context;
import android.os.Build;
import android.util.Patterns;
import android.webkit.WebSettings;

import java.io.File;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSAdvertisingUtils {

    private static final String ADS_FILE = "index.html";
    private final static String PLAYABLE_ADS_BACKGROUND_FILE = "mrgs_background" + ".png";
    /**
     * Shared by all calls; stays empty until a lookup yields a value, so an empty result is tried
     * again on the next call.
     */
    private static Optional<String> userAgent = Optional.empty();

    /**
     * Uses the larger of width and height. The 800 image is taken at any size if its URL is set;
     * 1200, 1920 and 2400 follow in order, each needing its threshold and a non-empty URL, so the
     * last match wins. E.g. 1080x1920 gives 1920: the 1920 image if set, else 1200, else 800. With
     * none set it falls back to the generic image. The result pairs the URL (first) with its hash
     * (second).
     */
    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int width, int height) {
        width = (width > height ? width : height);
        MRGSPair<String, String> result = null;

        if (!MRGSStringUtils.isEmpty(campaign.getImageUrl800())) {
            result = new MRGSPair<>(campaign.getImageUrl800(), campaign.getImageFileHash800());
        }
        if (width >= 1200 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1200())) {
            result = new MRGSPair<>(campaign.getImageUrl1200(), campaign.getImageFileHash1200());
        }
        if (width >= 1920 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1920())) {
            result = new MRGSPair<>(campaign.getImageUrl1920(), campaign.getImageFileHash1920());
        }
        if (width >= 2400 && !MRGSStringUtils.isEmpty(campaign.getImageUrl2400())) {
            result = new MRGSPair<>(campaign.getImageUrl2400(), campaign.getImageFileHash2400());
        }

        if (result == null) {
            result = new MRGSPair<>(campaign.getImageUrl(), campaign.getImageHash());
        }

        MRGSLog.vp("MRGSAdvertisingUtils.getSuitableImagePath for width: " + width + " file: " + result.first + " hash: " + result.second);

        return result;
    }


    /**
     * Picks the image for the device's application size, then keeps its URL's last segment; e.g.
     * ".../img/banner_1920.png" gives "banner_1920.png".
     */
    public static String getImageFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        MRGSPair<String, String> pathData = getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight());
        String filename = null;
        if (!MRGSStringUtils.isEmpty(pathData.first)) {
            // String.split drops trailing empty strings, so a URL ending in "/" yields its last
            // directory name rather than an empty name.
            String[] paths = pathData.first.split("/");
            filename = paths[paths.length - 1];
        }
        return filename;
    }

    public static String getVideoFileName(MRGSAdvertisingCampaign campaign) {
        String filename = null;
        if (!MRGSStringUtils.isEmpty(campaign.getVideoUrl())) {
            String[] paths = campaign.getVideoUrl().split("/");
            filename = paths[paths.length - 1];
        }
        return filename;
    }

    public static String getCampaignLocalPath(MRGSAdvertisingCampaign campaign, File rootPath) {
        File dir = new File(rootPath, campaign.getId());
        return dir.getAbsolutePath();
    }

    /**
     * Returns null when no image file name can be derived, rather than a path to the bare campaign
     * folder.
     */
    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File rootPath) {
        File dir = new File(rootPath, campaign.getId());
        String fileName = getImageFileName(campaign, MRGSDevice.instance());
        String path = null;
        if (fileName != null) {
            path = new File(dir, fileName).getAbsolutePath();
        }
        return path;
    }

    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File rootPath) {
        File dir = new File(rootPath, campaign.getId());
        String fileName = getVideoFileName(campaign);
        String path = null;
        if (fileName != null) {
            path = new File(dir, fileName).getAbsolutePath();
        }
        return path;
    }

    /**
     * The whole string must match Android's WEB_URL pattern, so a URL with extra text around it
     * fails.
     */
    public static boolean validateLink(String link) {
        return Patterns.WEB_URL.matcher(link).matches();
    }

    public static String getPlayableCompressdFileName(MRGSAdvertisingCampaign campaign) {
        String filename = null;
        if (!MRGSStringUtils.isEmpty(campaign.getPlayableUrl())) {
            String[] paths = campaign.getPlayableUrl().split("/");
            filename = paths[paths.length - 1];
        }
        return filename;
    }

    public static String getPlayableCompressdFilePath(MRGSAdvertisingCampaign campaign, File rootPath) {
        File dir = new File(rootPath, campaign.getId());
        String fileName = getPlayableCompressdFileName(campaign);
        // Null when the playable URL gives no file name.
        return !MRGSStringUtils.isEmpty(fileName) ? new File(dir, fileName).getAbsolutePath() : null;
    }

    /* Returns Optional String with path or Optional.empty()
     */
    public static Optional<String> getPlayableAdsBackground(MRGSAdvertisingCampaign campaign, File rootPath) {
        // Checks the disk on each call: the result is present only if the background image already
        // exists in the campaign folder.
        File dir = new File(rootPath, campaign.getId());
        File background = new File(dir, PLAYABLE_ADS_BACKGROUND_FILE);
        return background.exists() ? Optional.of(background.getAbsolutePath()) : Optional.empty();
    }

    /**
     * Always returns the path of the playable's index page in the campaign folder, whether or not
     * that file exists.
     */
    public static String getPlayableAdsLocalFilePath(MRGSAdvertisingCampaign campaign, File rootPath) {
        File dir = new File(rootPath, campaign.getId());
        return new File(dir, ADS_FILE).getAbsolutePath();
    }

    /**
     * A campaign is valid only if the asset for its type yields a file name, and any other type is
     * invalid. STATIC depends on the device size through getImageFileName.
     */
    public static boolean isValid(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        switch (campaign.getType()) {
            case VIDEO:
                return !MRGSStringUtils.isEmpty(getVideoFileName(campaign));
            case STATIC:
                return !MRGSStringUtils.isEmpty(getImageFileName(campaign, device));
            case PLAYABLE:
                return !MRGSStringUtils.isEmpty(getPlayableCompressdFileName(campaign));
            default:
                return false;
        }
    }

    /**
     * Uses WebView's default user agent on API 17 and later, otherwise the http.agent system
     * property. With a null context and nothing cached, it returns empty.
     */
    public static Optional<String> getUserAgent(Context context) {
        if (!userAgent.isPresent() && context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
            } else {
                userAgent = Optional.ofNullable(System.getProperty("http.agent"));
            }
        }
        return userAgent;
    }
}
