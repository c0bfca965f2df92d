package ru.pelraro.mrgservice;

/**
 * Keys of the local encrypted records. Each key is an opaque string that MRGS.encode/decode
 * hash into their AES key.
 */
class MRGSDefine {
    static final String PASTEBOARD_ENCRYPT_USERS = "mrgs.pasteboard.users.7f3a9c21";
    static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "mrgs.pasteboard.applications.5e8b1d40";

    /**
     * Hands the key back unchanged.
     */
    static String show_encript_string(String value) {
        return value;
    }
}
