/* Stand-in for the myTarget SDK's debug logger (ru.pelraro.android.mytarget.Tracer). */
package ru.pelraro.android.mytarget;

/** The SDK's debug switch; the stand-in writes no debug log. */
public final class Tracer {
    public static boolean enabled = false;

    private Tracer() {
    }
}
