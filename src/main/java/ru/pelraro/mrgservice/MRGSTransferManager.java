package ru.pelraro.mrgservice;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Sends the SDK's requests to the MRGS API, one HTTP exchange per request, on a background thread.
 * A request is {GET, POST, SENDING_PARAMS}: the GET map plus the app's identity is the query, the
 * POST map the form body, SENDING_PARAMS stay local and come back with the request. Requests wait
 * in the buffer for a short while unless SEND_NOW; SECURE ones go over https. A request that fails
 * is sent again with the next batch unless DONT_RESEND, and is kept on disk until then unless
 * NOT_STORE. Each answer goes, on the main thread, to the delegates of the request's action and to
 * the ones registered for every action.
 */
public class MRGSTransferManager {
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String answer, MRGSMap request);

        void uploadFailed(MRGSMap info, String error, MRGSMap request);
    }

    private static final long BUFFER_DELAY_MS = 1000;
    private static final String STORE_FILE = "transfer.buffer";

    private static final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MRGSTransferManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Runnable sendBufferTask = new Runnable() {
        @Override
        public void run() {
            sendBuffer();
        }
    };
    private static final Map<String, List<MRGSTransferManagerDelegate>> delegates = new HashMap<>();
    private static final List<MRGSTransferManagerDelegate> allActionsDelegates = new ArrayList<>();
    private static final MRGSList buffer = new MRGSList();
    private static boolean restored = false;
    /** Whether the file on disk holds requests; an empty buffer then needs no write. */
    private static boolean storedAny = false;
    private static boolean sendScheduled = false;

    public static void addToSendingBuffer(MRGSMap request) {
        synchronized (buffer) {
            restore();
            buffer.add(copy(request));
            if (isSet(request, "SEND_NOW")) {
                sender.execute(sendBufferTask);
            } else if (!sendScheduled) {
                sendScheduled = true;
                sender.schedule(sendBufferTask, BUFFER_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Runs the task on the sending thread, after what is already queued there.
     */
    static void runOnSendingThread(Runnable task) {
        sender.execute(task);
    }

    static void registerDelegate(String action, MRGSTransferManagerDelegate delegate) {
        synchronized (delegates) {
            if (action == null) {
                allActionsDelegates.add(delegate);
                return;
            }
            List<MRGSTransferManagerDelegate> list = delegates.get(action);
            if (list == null) {
                list = new ArrayList<>();
                delegates.put(action, list);
            }
            list.add(delegate);
        }
    }

    static void unregisterDelegate(String action, MRGSTransferManagerDelegate delegate) {
        synchronized (delegates) {
            List<MRGSTransferManagerDelegate> list = action == null ? allActionsDelegates : delegates.get(action);
            if (list != null) {
                list.remove(delegate);
            }
        }
    }

    private static void sendBuffer() {
        MRGSList batch;
        synchronized (buffer) {
            sendScheduled = false;
            batch = new MRGSList();
            batch.addAll(buffer);
            buffer.clear();
        }
        MRGSList failed = new MRGSList();
        for (Object item : batch) {
            MRGSMap request = (MRGSMap) item;
            if (!send(request) && !isSet(request, "DONT_RESEND")) {
                failed.add(request);
            }
        }
        synchronized (buffer) {
            buffer.addAll(0, failed);
            store();
        }
    }

    private static boolean send(final MRGSMap request) {
        MRGSMap get = new MRGSMap();
        get.putAll((MRGSMap) request.get("GET"));
        get.addObject("appId", MRGSApplication.instance().getAppId());
        get.addObject("openUDID", MRGSDevice.instance().getOpenUDID());
        MRGSHost host = MRGService.getMRGSHost();
        String url = (isSet(request, "SECURE") ? host.getSSLAPI() : host.getAPI()) + "?" + MRGS.formatForHTTP(get, null);
        MRGSRestClient client = new MRGSRestClient(url);
        client.setFormBody(MRGS.formatForHTTP((MRGSMap) request.get("POST"), null));
        String error;
        try {
            client.Execute(MRGSRestClient.RequestMethod.POST);
            error = client.getResponseCode() == HttpURLConnection.HTTP_OK ? null : "HTTP " + client.getResponseCode();
        } catch (Exception e) {
            error = String.valueOf(e);
        }
        final String action = String.valueOf(get.get("action"));
        final List<MRGSTransferManagerDelegate> receivers = getDelegates(action);
        if (error == null) {
            final String answer = client.getResponse();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MRGSTransferManagerDelegate delegate : receivers) {
                        delegate.uploadFinished(answer, request);
                    }
                }
            });
            return true;
        }
        MRGSLog.error("MRGSTransferManager " + action + " failed: " + error);
        final String failure = error;
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                for (MRGSTransferManagerDelegate delegate : receivers) {
                    delegate.uploadFailed(new MRGSMap("params", request), failure, request);
                }
            }
        });
        return false;
    }

    /**
     * A copy, so a delegate may unregister itself while it is called.
     */
    private static List<MRGSTransferManagerDelegate> getDelegates(String action) {
        synchronized (delegates) {
            List<MRGSTransferManagerDelegate> list = new ArrayList<>(allActionsDelegates);
            if (delegates.containsKey(action)) {
                list.addAll(delegates.get(action));
            }
            return list;
        }
    }

    /**
     * The maps and lists copied, so that a change made to them after the request is queued does not
     * reach what is sent.
     */
    private static Object copy(Object value) {
        if (value instanceof MRGSMap) {
            MRGSMap copy = new MRGSMap();
            for (Map.Entry<Object, Object> entry : ((MRGSMap) value).entrySet()) {
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof MRGSList) {
            MRGSList copy = new MRGSList();
            for (Object item : (MRGSList) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        return value;
    }

    private static boolean isSet(MRGSMap request, String flag) {
        Object params = request.get("SENDING_PARAMS");
        return params instanceof MRGSMap && Boolean.TRUE.equals(((MRGSMap) params).get(flag));
    }

    /**
     * Loads what an earlier run left unsent.
     */
    private static void restore() {
        if (restored) {
            return;
        }
        restored = true;
        byte[] data = MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + STORE_FILE);
        Object stored = data == null ? null : MRGSArchive.unarchiveObjectWithData(data);
        if (stored instanceof MRGSList) {
            buffer.addAll(0, (MRGSList) stored);
            storedAny = !((MRGSList) stored).isEmpty();
        }
    }

    private static void store() {
        MRGSList kept = new MRGSList();
        for (Object item : buffer) {
            if (!isSet((MRGSMap) item, "NOT_STORE")) {
                kept.add(item);
            }
        }
        if (kept.isEmpty() && !storedAny) {
            return;
        }
        storedAny = !kept.isEmpty();
        MRGSFileManager.writeFile(MRGSArchive.archivedDataWithRootObject(kept), MRGSFileManager.getPastboardPath() + STORE_FILE);
    }
}
