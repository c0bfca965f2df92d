package ru.pelraro.mrgservice;

/** An item of the Samsung IAP inbox (purchased items). */
class MRGSSamsungItem {
    MRGSMap dictionary;

    static MRGSSamsungItem parseJSON(String json) throws Exception {
        MRGSSamsungItem item = new MRGSSamsungItem();
        item.dictionary = MRGSJson.mapWithString(json);
        if (item.dictionary == null) {
            throw new Exception("Samsung inbox item is not JSON: " + json);
        }
        return item;
    }
}
