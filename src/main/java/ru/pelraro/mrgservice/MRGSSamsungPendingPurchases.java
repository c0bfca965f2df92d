package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Samsung purchase answers not yet confirmed by the server, kept per user so restore can send them
 * again. Each stored answer is a key of the preferences, its user id the value.
 */
class MRGSSamsungPendingPurchases {
    private static final String PREFERENCES = "samsung.pending.purchases";
    private static final MRGSSamsungPendingPurchases sInstance = new MRGSSamsungPendingPurchases();

    static MRGSSamsungPendingPurchases instance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        return MRGService.getSharedPreferences(PREFERENCES);
    }

    synchronized void put(String answer, String userId) {
        prefs().edit().putString(answer, userId).apply();
    }

    /** Fills outItems with the items of the user's answers, and returns the answers in the same order. */
    synchronized List<String> getAll(List<MRGSPurchaseItem> outItems, String userId) {
        List<String> answers = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if (!userId.equals(entry.getValue())) {
                continue;
            }
            try {
                outItems.add(MRGSPurchaseItem.fromSamsungJSON(entry.getKey()));
                answers.add(entry.getKey());
            } catch (Exception e) {
                MRGSLog.error("MRGSSamsungPendingPurchases bad answer: " + e.getMessage());
            }
        }
        return answers;
    }

    /** Removes the answer with the item's payment id (its transactionId), or else with its sku. */
    synchronized void remove(MRGSPurchaseItem item) {
        if (item == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit();
        for (String answer : prefs().getAll().keySet()) {
            MRGSMap data = MRGSJson.mapWithString(answer);
            if (data == null) {
                continue;
            }
            Object id = item.transactionId != null ? data.get("mPaymentId") : data.get("mItemId");
            if (id != null && id.toString().equals(item.transactionId != null ? item.transactionId : item.sku)) {
                editor.remove(answer);
            }
        }
        editor.apply();
    }
}
