/*
 * Holds the parts of the SDK server address and builds endpoint URLs by joining a scheme, the host
 * and a path. The SSL flag picks the scheme for the general host, API and geo URLs. The SSL
 * variants and the GDPR URL always use the secure scheme. Only the host is persisted, through save
 * and restore on a private preferences file; the other parts are fixed at construction or set in
 * memory.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

final class MRGSHostImpl implements MRGSHost {
    private static final boolean USE_SSL_DEFAULT = true;
    static final String SETTINGS = "HOST_SETTINGS";
    static final String HOST = "HOST";

    private String _host;
    private String _pubApi;
    private String _geoip;
    private String _gdpr;
    private String _scheme;
    private String _schemeSSL;
    private String _config;

    private boolean _useSSL;

    /**
     * The default host ends in a slash and the paths have none in front, because every URL below
     * is built by plain concatenation; a host set without the trailing slash runs straight into
     * the path.
     */
    MRGSHostImpl(){
        _host = "api.example/";
        _pubApi = "pub/api.php";
        _scheme = "http://";
        _schemeSSL = "https://";
        _geoip = "country";
        _gdpr = "pub/gdpr.php";

        _config = "https://config.example/";

        _useSSL = USE_SSL_DEFAULT;
    }

    //region ------------------------------ MRGSHost interface
    @Override
    public void setUseSSL(boolean useSSL) {
        _useSSL = useSSL;
    }

    @Override
    public boolean isSSL() {
        return _useSSL;
    }

    @Override
    public String getHost() {
        return _host;
    }

    @Override
    public void setHost(String host) {
        _host = host;
    }

    public String getPubApi() {
        return _pubApi;
    }

    public String getGEOAPI() {
        return _geoip;
    }

    public void setPubApi(String api) {
        _pubApi = api;
    }

    public void setGDPRApi(String api) {
        _gdpr = api;
    }

    public String getGDPRAPI() {
        return _gdpr;
    }

    public String getScheme() {
        return _scheme;
    }

    public String getSchemeSSL() {
        return _schemeSSL;
    }

    @Override
    public String getMRGSHost() {
        return (_useSSL ? getSchemeSSL() : getScheme()) + getHost();
    }

    @Override
    public String getSSLMRGSHost() {
        return getSchemeSSL() + getHost();
    }

    @Override
    public String getSSLAPI() {
        return getSSLMRGSHost() + getPubApi();
    }

    @Override
    public String getAPI() {
        return getMRGSHost() + getPubApi();
    }

    @Override
    public String getGEO() {
        return getMRGSHost() + getGEOAPI();
    }

    @Override
    public String getGDPR() {
        return getSSLMRGSHost() + getGDPRAPI();
    }

    @Override
    public String getConfig() {
        // Returned as set in the constructor; neither the host nor the SSL flag affects it.
        return _config;
    }
    //endregion

    // region ---------------------------------- Save settings -----------------------------
    @Override
    public void save(Context ctx) {
        if(ctx!=null) {
            SharedPreferences preferences = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(HOST, _host);
            editor.apply();
        }
    }

    @Override
    public void restore(Context ctx) {
        // The current host is the fallback, so if nothing was saved the in-memory value stays; a
        // null context makes both save and restore do nothing.
        if(ctx!=null) {
            SharedPreferences preferences = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            _host  = preferences.getString (HOST, _host);
        }
    }
    // endregion
}
