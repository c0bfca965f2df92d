/*
 * Shows the consent agreement in an activity and reports the user's answer back to the caller.
 * showGDPR packs the builder's values into intent extras. onCreate unpacks them, reads the named
 * asset, fills in its translations and opens the dialog with this activity as listener. The
 * listener callbacks pass the outcome through answer(), which sends it to the ResultReceiver and
 * finishes the activity.
 */
package ru.pelraro.mrgservice.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.Iterator;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Activity form of the consent screen: shows the agreement asset in MRGSGDPRDialog, its
 * "{{key}}" marks filled from mrgsgdpr_langs.json for the language, and hands the answer to the
 * ResultReceiver: RESULT_OK with ADVERTISING_ACCEPT_RESULT on accept, RESULT_CANCELED on back or
 * a load error.
 */
public class MRGSGDPRActivity extends Activity implements MRGSGDPR.MRGSGDPRDelegate {
    /**
     * Keys shared by showGDPR, which writes the extras, and onCreate, which reads them back.
     */
    private static final String EXTRA_FILE_NAME = "fileName";
    private static final String EXTRA_COLOR = "webViewColor";
    private static final String EXTRA_RECEIVER = "resultReceiver";
    private static final String EXTRA_LANGUAGE = "language";

    public static class Builder {
        private String fileName;
        private int webViewColor = Color.WHITE;
        private ResultReceiver resultReceiver;
        /**
         * Used when the caller sets no language; it only picks a translation entry.
         */
        private String language = "en";

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setWebViewColor(int color) {
            this.webViewColor = color;
            return this;
        }

        public Builder setResultReceiver(ResultReceiver receiver) {
            this.resultReceiver = receiver;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }
    }

    /**
     * Started without asking for a result: the answer comes back only through the ResultReceiver
     * carried in the intent.
     */
    public static void showGDPR(Activity activity, Builder builder) {
        Intent intent = new Intent(activity, MRGSGDPRActivity.class);
        intent.putExtra(EXTRA_FILE_NAME, builder.fileName);
        intent.putExtra(EXTRA_COLOR, builder.webViewColor);
        intent.putExtra(EXTRA_RECEIVER, builder.resultReceiver);
        intent.putExtra(EXTRA_LANGUAGE, builder.language);
        activity.startActivity(intent);
    }

    private ResultReceiver _receiver;
    /**
     * Guards the receiver: only the first answer is sent, and later calls only finish the
     * activity.
     */
    private boolean _answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        _receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        String html;
        try {
            // A missing file name or asset lands in the catch and answers RESULT_CANCELED at once,
            // with no dialog shown.
            html = MRGSStreamUtils.streamToString(getAssets().open(intent.getStringExtra(EXTRA_FILE_NAME)));
        } catch (Exception e) {
            MRGSLog.error("MRGSGDPRActivity can not read agreement", e);
            errorShowingAgreement();
            return;
        }

        MRGSGDPRDialog dialog = new MRGSGDPRDialog(this, translate(html, intent.getStringExtra(EXTRA_LANGUAGE)));
        dialog.setWebViewColor(intent.getIntExtra(EXTRA_COLOR, Color.WHITE));
        dialog.setListener(this);
        // With this set, the back key or a touch outside does not dismiss the dialog; it closes
        // through its listener callbacks.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The entry for the language, else the first one, fills each "{{key}}" of the page.
     */
    private String translate(String html, String language) {
        Optional<MRGSList> translations = MRGSGDPRImpl.getGDPRTranslation(this);
        if (!translations.isPresent() || translations.get().isEmpty()) {
            return html;
        }
        // The first entry is the fallback: with entries en and ru, "ru" picks ru and "de" falls
        // back to en.
        MRGSMap chosen = (MRGSMap) translations.get().get(0);
        for (Iterator iterator = translations.get().iterator(); iterator.hasNext(); ) {
            MRGSMap item = (MRGSMap) iterator.next();
            // The loop has no break, so when two entries share a language the last one wins.
            if (item.get("language", "").equals(language)) {
                chosen = item;
            }
        }
        for (Object object : chosen.entrySet()) {
            Map.Entry entry = (Map.Entry) object;
            // Every key of the chosen entry is replaced, for example {"title": "Terms"} turns
            // "{{title}}" into "Terms"; a null value is written as "null".
            html = html.replace("{{" + entry.getKey() + "}}", String.valueOf(entry.getValue()));
        }
        return html;
    }

    @Override
    public void userHasAcceptedGDPR(boolean advertising) {
        Bundle data = new Bundle();
        data.putBoolean(MRGSGDPRImpl.ADVERTISING_ACCEPT_RESULT, advertising);
        answer(RESULT_OK, data);
    }

    @Override
    public void errorShowingAgreement() {
        answer(RESULT_CANCELED, null);
    }

    private void answer(int resultCode, Bundle data) {
        if (!_answered) {
            _answered = true;
            if (_receiver != null) {
                _receiver.send(resultCode, data);
            }
        }
        // Runs on every call, so the activity closes even when no receiver was given.
        finish();
    }
}
