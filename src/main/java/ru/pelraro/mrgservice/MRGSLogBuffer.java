/*
 * Captures log messages in memory by attaching a StreamHandler that writes to a byte array to a
 * java.util.logging logger, so they can be drained as one text. addLog writes only while enabled.
 * getLogString closes the handler to flush its output, reads the bytes as UTF-8 and installs a
 * fresh handler and buffer, so each drain returns only what arrived after the previous one.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

class MRGSLogBuffer {
    /**
     * "global" is the standard global logger name, so records sent to that logger from elsewhere
     * also land in the buffer.
     */
    private final Logger logger = Logger.getLogger("global");
    private ByteArrayOutputStream buffer;
    private StreamHandler streamHandler;
    private volatile boolean enabled = false;

    MRGSLogBuffer() {
        setupLogger();
    }

    void setEnabled(boolean e) {
        enabled = e;
    }

    boolean isEnabled() {
        return enabled;
    }

    synchronized void setupLogger() {
        // The previous handler is detached before the new one is added, so records go to one
        // buffer only.
        if (streamHandler != null) {
            logger.removeHandler(streamHandler);
        }
        buffer = new ByteArrayOutputStream();
        streamHandler = new StreamHandler(buffer, new Formatter() {
            public String format(LogRecord r) {
                // Each line holds the date, thread id and raw message; record parameters are not
                // substituted.
                return new StringBuffer(1000).append(calcDate(r.getMillis())).append(" ").append(r.getThreadID()).append(": ").append(r.getMessage()).append("\n").toString();
            }

            String pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);

            private String calcDate(long millisecs) {
                Date resultdate = new Date(millisecs);
                return dateFormat.format(resultdate);
            }
        });
        // Level.ALL lets records of every level reach the handler. MRGSLog has already written each
        // message to the Android log, so the parent handlers don't print it again.
        logger.setLevel(Level.ALL);
        streamHandler.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
        logger.addHandler(streamHandler);
    }

    public void addLog(String message) {
        if (enabled) {
            logger.info(message);
        }
    }

    synchronized String getLogString() {
        try {
            streamHandler.close();
            String result = new String(buffer.toByteArray(), Charset.forName("UTF-8"));
            setupLogger();

            return result;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On running out of memory, capture is switched off so addLog stops adding, and an
            // empty string is returned.
            enabled = false;
            System.gc();
            return "";
        }
    }
}
