/*
 * Stand-in for the myTarget SDK's ad-server host switch (ru.pelraro.android.mytarget.core.net.Hosts).
 * No ad server is reached here, so the switch has an empty body.
 */
package ru.pelraro.android.mytarget.core.net;

public final class Hosts {
    private Hosts() {
    }

    public static void setMyComHost() {
    }
}
