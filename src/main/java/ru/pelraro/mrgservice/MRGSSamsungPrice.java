package ru.pelraro.mrgservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** USD prices of Samsung items, registered by the game. */
class MRGSSamsungPrice {
    private static final MRGSSamsungPrice sInstance = new MRGSSamsungPrice();
    private final Map<String, Double> mPrices = new ConcurrentHashMap<String, Double>();

    static MRGSSamsungPrice instance() {
        return sInstance;
    }

    void addProductPrice(String groupId, String itemId, double price) {
        mPrices.put(groupId + "/" + itemId, price);
    }

    /** -1 when no price was registered. */
    double getPrice(String groupId, String itemId) {
        Double price = mPrices.get(groupId + "/" + itemId);
        return price != null ? price : -1;
    }
}
