/*
 * Uploads the in-memory log. When sending to the server is enabled and reachability is above zero,
 * it drains the log buffer and queues a LogToServer request. Unless forced, this happens at most
 * once per five minutes.
 */
package ru.pelraro.mrgservice;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSLogSender {
    private static final long SEND_TIMEOUT = TimeUnit.MINUTES.toSeconds(5);

    private int lastSendTime = MRGS.timeUnix();

    public synchronized void sendIfReady(boolean forceSend) {
        int current = MRGS.timeUnix();
        // Example: with the last send at 1000 s, a call at 1299 s sends nothing and one at 1300 s
        // sends. The time is recorded before the log is read, so an empty log also restarts the
        // wait.
        if (MRGSLog.isSendToServerEnabled() && MRGSDevice.instance().getReachability() > 0 && (forceSend  || current >= lastSendTime + SEND_TIMEOUT)) {
            lastSendTime = current;
            String log = MRGSLog.getLogBuffer().getLogString();
            if (MRGSStringUtils.isEmpty(log))
                return;
            MRGSTransferManager.addToSendingBuffer(createLogRequest(log));
        }
    }

    private MRGSMap createLogRequest(String log) {
        return MRGSLogRequest.createRequest(log);
    }

    static class MRGSLogRequest extends MRGSRequest {
        public static final String ACTION = "LogToServer";

        private MRGSLogRequest() {
            super();
            mGet.put("action", ACTION);
        }

        public static MRGSMap createRequest(String log) {
            MRGSLogRequest r = new MRGSLogRequest();
            r.mPost.put("log", log);
            r.mSendingParams.put("NOT_STORE", true);
            r.mSendingParams.put("DONT_RESEND", true);
            return r.build();
        }
    }
}
