/*
 * Assembles the request that asks the server for game center campaigns, or the test variant of it.
 * Callers set options on the nested Builder and call build, which creates the request, fills its
 * GET and POST maps and returns the MRGSMap produced by the base class's build.
 */
package ru.pelraro.mrgservice.gc.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class GCCheckCampaigns extends MRGSRequest {

    public static final String GC_ID = "iuas_id";
    public static final String ACTION = "iuas_get_gamecenter";
    public static final String TEST_ACTION = "iuas_test_gamecenter";
    public static final String IGNORE_USER_PARAM = "ignore_user";

    /**
     * SEND_NOW is added only when true; when false the key is absent rather than false.
     */
    private GCCheckCampaigns(boolean sendNow) {
        if (sendNow) {
            mSendingParams.put("SEND_NOW", true);
        }
    }

    public static class Builder {

        private String token;
        private String social;
        private String userId;
        private boolean sendNow;
        private boolean ignoreUser;
        private boolean testMode;

        private String gcId;

        public MRGSMap build() {
            GCCheckCampaigns request = new GCCheckCampaigns(sendNow);

            // Social data is sent only when social is set; a user ID takes precedence over a
            // token, so with both set only socialUserId goes out, and with neither nothing social
            // is added.
            if (social != null) {
                if (userId != null) {
                    request.mPost.put("social", social);
                    request.mPost.put("socialUserId", userId);
                } else if (token != null) {
                    request.mPost.put("social", social);
                    request.mPost.put("socialAccessToken", token);
                }
            }

            if (!testMode) {
                request.mGet.put("action", ACTION);
            } else {
                request.mGet.put("action", TEST_ACTION);
                request.mPost.put(IGNORE_USER_PARAM, ignoreUser ? 1 : 0);
                if (!MRGSStringUtils.isEmpty(gcId)) {
                    request.mPost.put(GC_ID, gcId);
                }

            }

            return request.build();
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setSocial(String social) {
            this.social = social;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder sendNow(boolean sendNow) {
            this.sendNow = sendNow;
            return this;
        }

        public Builder ignoreUser(boolean ignoreUser) {
            this.ignoreUser = ignoreUser;
            return this;
        }

        public Builder testMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setID(String id) {
            this.gcId = id;
            return this;
        }
    }
}
