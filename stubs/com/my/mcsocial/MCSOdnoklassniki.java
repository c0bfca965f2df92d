/* Stand-in for the MCSocial SDK: the Odnoklassniki network (social id 3), plain and offline. */
package com.my.mcsocial;

public class MCSOdnoklassniki extends MCSNetwork {
    private static final MCSOdnoklassniki sInstance = new MCSOdnoklassniki();

    private MCSOdnoklassniki() {
        super(3, "Odnoklassniki");
    }

    public static MCSOdnoklassniki instance() {
        return sInstance;
    }
}
