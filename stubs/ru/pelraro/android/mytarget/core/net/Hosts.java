/* Stand-in for the myTarget SDK's ad-server host switch (ru.pelraro.android.mytarget.core.net.Hosts). */
package ru.pelraro.android.mytarget.core.net;

/** Remembers the host chosen; no ad server is reached here. */
public final class Hosts {
    private static String host = "default";

    private Hosts() {
    }

    public static void setMyComHost() {
        host = "mycom";
    }
}
