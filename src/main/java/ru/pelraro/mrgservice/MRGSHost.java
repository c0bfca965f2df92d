/*
 * Contract for a host setting that is saved to and restored from a Context, changed through
 * setHost and setUseSSL, and read back through string getters.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

public interface MRGSHost {
    public void save(Context context);

    public void restore(Context context);

    public void setHost(String host);

    public void setUseSSL(boolean useSSL);

    public String getHost();

    public String getAPI();

    public String getMRGSHost();

    public String getSSLAPI();

    public String getSSLMRGSHost();

    public String getGDPR();

    public String getConfig();

    public String getGEO();

    public boolean isSSL();
}
