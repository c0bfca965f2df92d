/* Stand-in for the myTarget SDK's showcase banner model (ru.pelraro.android.mytarget.nativeads.banners.NativeAppwallBanner). */
package ru.pelraro.android.mytarget.nativeads.banners;

/** One app of the showcase; the stand-in never loads any. */
public class NativeAppwallBanner {
}
