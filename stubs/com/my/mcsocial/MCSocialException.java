/* Stand-in for the MCSocial SDK: the error a request ends with. */
package com.my.mcsocial;

public class MCSocialException extends Exception {
    public MCSocialException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
