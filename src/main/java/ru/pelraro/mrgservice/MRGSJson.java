/*
 * Converts between org.json trees and the SDK's MRGSMap and MRGSList by walking them recursively.
 * Parsing builds the org.json tree first and then copies it through toMap, toList and fromJson;
 * writing goes the other way through toJson. Parsing reports bad text only by returning null.
 * While writing, a JSONException replaces the value being built with JSON null.
 */
package ru.pelraro.mrgservice;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text to MRGSMap/MRGSList and back. Objects come out as MRGSMap, arrays as MRGSList, whole
 * numbers as Integer (Long when they do not fit), JSON null as null.
 */
public class MRGSJson {
    /**
     * Null when the text is not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        try {
            // Both a parse error and a NullPointerException end in null, so callers need to check
            // only for null.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Null when the text is not a JSON array.
     */
    public static MRGSList listWithString(String json) {
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        return toJson(map).toString();
    }

    public static String stringWithList(MRGSList list) {
        return toJson(list).toString();
    }

    private static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        // Every key is copied, and nested objects and arrays become nested MRGSMap and MRGSList.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, booleans and numbers pass through as org.json gives them.
        return value;
    }

    private static Object toJson(Object value) {
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys that are not strings are written through String.valueOf, and each value
                    // is converted recursively.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            } else if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
            // Java null is written as JSON null; any other leaf is handed to JSONObject.wrap.
            return value == null ? JSONObject.NULL : JSONObject.wrap(value);
        } catch (JSONException e) {
            // A JSONException while building replaces this whole value, with all its children, by
            // JSON null.
            return JSONObject.NULL;
        }
    }
}
