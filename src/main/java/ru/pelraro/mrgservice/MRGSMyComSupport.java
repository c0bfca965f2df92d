package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

/**
 * The support widget's settings (element MyComSupport of MRGService.xml, attribute "secret") and
 * the ticket check: the widget hands a notification URL per user (saveInfo); after login the URL
 * is asked, and the number of answered tickets it reports is kept in the "mrgsmycomsupport"
 * preferences ("tickets").
 */
class MRGSMyComSupport extends MRGSExtSDK {
    private static final String PREFS = "mrgsmycomsupport";

    static class Info {
        final String userId;
        final String notificationUrl;

        Info(String userId, String notificationUrl) {
            this.userId = userId;
            this.notificationUrl = notificationUrl;
        }
    }

    @Override
    String getSdkName() {
        return "MyComSupport";
    }

    @Override
    protected void setParam(String key, String value) {
    }

    static void saveInfo(Context context, Info info) {
        MRGService.getSharedPreferences(context, PREFS).edit()
                .putString("userId", info.userId)
                .putString("notificationUrl", info.notificationUrl)
                .apply();
    }

    static void checkTicketsWithDelay(final Context context, int delayMs) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTickets(context);
            }
        }, delayMs);
    }

    private static void checkTickets(Context context) {
        final SharedPreferences preferences = MRGService.getSharedPreferences(context, PREFS);
        final String url = preferences.getString("notificationUrl", null);
        if (url == null || url.length() == 0
                || !preferences.getString("userId", "").equals(MRGSUsers.instance().getCurrentUserId())) {
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    MRGSRestClient client = new MRGSRestClient(url);
                    client.Execute(MRGSRestClient.RequestMethod.GET);
                    if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        MRGSMap answer = MRGSJson.mapWithString(client.getResponse());
                        Object count = answer != null ? answer.get("count") : null;
                        if (count instanceof Number) {
                            MRGSLog.v("MRGSMyComSupport answered tickets: " + count);
                            preferences.edit().putInt("tickets", ((Number) count).intValue()).apply();
                        }
                    }
                } catch (Throwable th) {
                    MRGSLog.error("Fail to check user tickets in support", th);
                }
            }
        });
    }
}
