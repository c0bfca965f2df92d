package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    /**
     * True for null and for "".
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
