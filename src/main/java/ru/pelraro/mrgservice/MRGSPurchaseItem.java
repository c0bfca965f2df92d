package ru.pelraro.mrgservice;

/** A product of a store; dictionary is what reaches the game. */
class MRGSPurchaseItem {
    public String sku;
    public String title;
    public String description;
    public String price;
    public String type;
    public String transactionId;
    public MRGSMap dictionary = new MRGSMap();

    /** Fills dictionary from the fields, keeping what is already there. */
    MRGSPurchaseItem fillDictionary() {
        putIfAbsent("productId", sku);
        putIfAbsent("title", title);
        putIfAbsent("description", description);
        putIfAbsent("price", price);
        putIfAbsent("type", type);
        return this;
    }

    private void putIfAbsent(String key, String value) {
        if (value != null && !dictionary.containsKey(key)) {
            dictionary.put(key, value);
        }
    }

    /** An item of a Samsung IAP item list answer. */
    static MRGSPurchaseItem fromSamsungJSON(String json) throws Exception {
        MRGSMap map = MRGSJson.mapWithString(json);
        if (map == null) {
            throw new Exception("Samsung item is not JSON: " + json);
        }
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.dictionary = map;
        item.sku = (String) map.get("mItemId", "");
        item.title = (String) map.get("mItemName", "");
        item.description = (String) map.get("mItemDesc", "");
        item.price = (String) map.get("mItemPriceString", "");
        item.type = (String) map.get("mType", "");
        return item.fillDictionary();
    }

    @Override
    public String toString() {
        return "MRGSPurchaseItem{sku=" + sku + ", title=" + title + ", price=" + price
                + ", type=" + type + ", transactionId=" + transactionId + "}";
    }
}
