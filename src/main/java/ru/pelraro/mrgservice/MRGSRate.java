package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The "rate this game" dialog over the current activity: Rate opens the game's page in the store
 * in use (MRGSBilling: google or samsung; no page for another store), Feedback opens the
 * feedback form, Cancel closes.
 */
class MRGSRate {
    private String _title = "Do you like this game? Please rate it";
    private String _rateButton = "Rate";
    private String _cancelButton = "Cancel";
    private String _feedbackButton = "Feedback";

    static MRGSRate create() {
        return new MRGSRate();
    }

    void setAlertTitle(String title) {
        _title = title;
    }

    void setAlertRateButton(String text) {
        _rateButton = text;
    }

    void setAlertCancelButton(String text) {
        _cancelButton = text;
    }

    void setAlertFeedbackButton(String text) {
        _feedbackButton = text;
    }

    /**
     * Shows the dialog; cancelable: whether Back or a touch outside also closes it.
     */
    void open(boolean cancelable) {
        final Activity activity = MRGService.instance().getCurrentActivity();
        new AlertDialog.Builder(activity)
                .setTitle(_title)
                .setCancelable(cancelable)
                .setPositiveButton(_rateButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity);
                    }
                })
                .setNeutralButton(_feedbackButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MRGSSendFeedbackActivity.create().open(false);
                    }
                })
                .setNegativeButton(_cancelButton, null)
                .show();
    }

    private static void openStorePage(Activity activity) {
        String billing = MRGSBilling.getBillingName();
        String packageName = activity.getPackageName();
        if ("google".equals(billing)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            }
        } else if ("samsung".equals(billing)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName)));
        } else {
            MRGSLog.v("MRGSRate: no store page for billing " + billing);
        }
    }
}
