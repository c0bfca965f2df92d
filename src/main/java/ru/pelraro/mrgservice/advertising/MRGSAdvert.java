package ru.pelraro.mrgservice.advertising;

/**
 * @hide
 */
public interface MRGSAdvert {

    /**
     * Flag to show content in fullsceen mode. Used with method {@link #showContent(int, String)}.
     */
    public static final int SHOW_FULLSCREEN = 1;

    /**
     * Used to set delegate to control load of advertising.
     *
     * @param loadDelegate delegate to control load of advertising.
     */
    void setLoadDelegate(MRGSAdvert.LoadDelegate loadDelegate);

    /**
     * Used to set delegate to control show of advertising.
     *
     * @param showDelegate delegate to control show of advertising.
     */
    void setShowDelegate(MRGSAdvert.ShowDelegate showDelegate);

    /**
     * Use this method to load advertising content form server. <br>
     * Results of this operation will be reported by LoadDelegate.
     */
    void loadContent();

    /**
     * Use to show loaded advertising content.<br>
     */
    void showContent();

    /**
     * Use to show loaded advertising content.<br>
     *
     * @param placement Advertising placement in application.
     */
    void showContent(String placement);

    /**
     * Use to show loaded advertising content.<br>
     *
     * @param flags     advertising flags, now only {{@link #SHOW_FULLSCREEN}}.
     * @param placement Advertising placement in application.
     */
    void showContent(int flags, String placement);

    /**
     * Returns true if content is available for present.
     *
     * @return true if content is available for present.
     */
    boolean canShowContent();

    /**
     * Interface which callbacks for advertising load operations will be reported.
     */
    interface LoadDelegate {

        /**
         * Called if advertising is loaded and available for show.
         */
        void onAdvertisingLoaded();

        /**
         * Called if advertising is not loaded and not available for show.
         */
        void onAdvertisingLoadingError();
    }

    /**
     * Interface which callbacks for advertising show operations will be reported.
     */
    interface ShowDelegate {

        /**
         * Called if advertising completed or skipped.
         *
         * @param skipped true if advertising was skipped. If applicable.
         */
        void onAdvertisingFinished(boolean skipped);
    }
}
