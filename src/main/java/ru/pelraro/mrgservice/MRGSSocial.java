package ru.pelraro.mrgservice;

import java.util.Map;

/**
 * Social statistics of the game, sent buffered like metrics under the action "socialStat":
 * POST social (network name), event (login, post, invite or friends) and the event's values.
 */
class MRGSSocial {
    static final String ACTION = "socialStat";

    static void onLogin(String social) {
        send(social, "login", new MRGSMap());
    }

    static void onPost(String social, String postId) {
        send(social, "post", new MRGSMap("postId", postId));
    }

    static void onInvite(String social, int invitedCount) {
        send(social, "invite", new MRGSMap("count", invitedCount));
    }

    /** params: extra values sent with the friend count, may be null. */
    static void setFriends(String social, int count, Map<String, Object> params) {
        MRGSMap post = new MRGSMap("count", count);
        if (params != null) {
            post.putAll(params);
        }
        send(social, "friends", post);
    }

    private static void send(String social, String event, MRGSMap post) {
        MRGSLog.v("[SOCIAL] " + event + " " + social + " " + post);
        post.addObject("social", social);
        post.addObject("event", event);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
        request.addObject("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
