package ru.pelraro.mrgservice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding of the keys and values that MRGS.formatForHTTP writes.
 */
class MRGSURLEncoder {
    static String encodeUTF8(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
