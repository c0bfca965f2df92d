/*
 * Gives the expansion file downloader its licensing public key, a salt array and the name of the
 * receiver to wake when its alarm fires, which is LFDownloaderAlarm.
 */
package ru.pelraro.games.android.luckyfields;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * DownloaderService implementation for the expansion file downloads.
 */
public class LFDownloaderService extends DownloaderService {

    // Public key of the publisher account
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Returned as a name for the base service to target with its alarm.
        return LFDownloaderAlarm.class.getName();
    }
}
