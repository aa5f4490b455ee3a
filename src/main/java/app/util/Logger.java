/*
 * Implements an Android file logger. Each call echoes to logcat when its level is at or above
 * consoleLevel. When the level is at or above fileLevel, it also posts a LogRecord message to a
 * background HandlerThread. That thread writes timestamped lines to a log file and rotates the
 * file at 4 MiB into hex-suffixed backups. init must run first to create the thread, directory and
 * append stream; until then, or after shutdown, file logging is skipped. lock guards the stream,
 * file size and handler, while pendingCount caps queued entries at 256 and is decremented by
 * LogHandler after each entry message.
 */
package app.util;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Logger {

    static final int TAG_LENGTH_LIMIT = 128;
    /**
     * Character limit for message text and rendered traces, 32768.
     */
    static final int TEXT_LENGTH_LIMIT = 32 * 1024;
    private static final String LOG_FILE_NAME = "log_file.txt";
    /**
     * 4194304 bytes; rotation runs once a finished record pushes logFileSize to or past this.
     */
    private static final int MAX_FILE_SIZE = 4 * 1024 * 1024;
    /**
     * Highest backup suffix kept, written as two uppercase hex digits, so 16 means backups .01
     * through .10.
     */
    public static volatile int maxLogFiles = 16;
    /**
     * A record passes a threshold when its level is greater than or equal to it, using the
     * android.util.Log level constants.
     */
    public static int consoleLevel = Log.INFO, fileLevel = Log.INFO;
    public static HandlerThread logThread;
    public static volatile LogHandler logHandler;
    public static final AtomicInteger pendingCount = new AtomicInteger();
    public static final Object lock = new Object();
    public static volatile File logDir;
    public static volatile File logFile;
    /**
     * Running byte count of the current file, seeded from the file length in init and updated only
     * under lock.
     */
    public static int logFileSize;
    public static volatile FileOutputStream logStream;
    /**
     * Holds "yyyy-MM-dd HH:mm:ss.SSS " as 24 bytes reused for every entry; it is only filled and
     * written inside dispatch on the looper thread.
     */
    public static final byte[] timestampBuffer = new byte[24];

    // time format : yyyy-MM-dd HH:mm:ss.SSS // '-', '-', ' ', ':', ':', '.', ' '
    static {
        // Separators are written once here, so formatTimestamp only has to fill the digit
        // positions.
        timestampBuffer[4] = timestampBuffer[7] = '-';
        timestampBuffer[10] = ' ';
        timestampBuffer[13] = timestampBuffer[16] = ':';
        timestampBuffer[19] = '.';
        timestampBuffer[23] = ' ';
    }

    // -------------------------------------------------------------------------

    public static void init(Context context) {
        try {
            synchronized (lock) {
                maxLogFiles = 16;

                // Already initialised: the existing stream is kept and only a backup cleanup pass
                // (message 2) is requested.
                if (logStream != null) {
                    if (logHandler != null) logHandler.sendEmptyMessage(2);
                    return;
                } else if (logHandler == null) {
                    logThread = new HandlerThread("LMLog");
                    logThread.start();
                    logHandler = new LogHandler(logThread.getLooper());
                }

                logDir = new File(context.getFilesDir(), "ellalin/logs");
                // If the directory can't be created, everything is torn down and file logging
                // stays off.
                if (!logDir.isDirectory() && !logDir.mkdirs()) {
                    shutdown();
                    return;
                }

                logFile = new File(logDir, LOG_FILE_NAME);

                // Clamped so that a file longer than Integer.MAX_VALUE bytes cannot overflow the
                // int counter.
                logFileSize = (int) Math.min(Integer.MAX_VALUE, logFile.length());

                try {
                    // Opens in append mode so earlier entries in the current file are kept.
                    logStream = new FileOutputStream(logFile, true);
                } catch (Throwable ex) {
                    shutdown();
                    return;
                }

                // Message 2 deletes backups numbered above maxLogFiles.
                if (logHandler != null) logHandler.sendEmptyMessage(2);
            }
        } catch (Throwable ex) {
            shutdown();
        }
    }

    public static void debug(String tag, String text) {
        log(Log.DEBUG, tag, text, null);
    }

    public static void info(String tag, String text) {
        log(Log.INFO, tag, text, null);
    }

    public static void warn(String tag, String text) {
        log(Log.WARN, tag, text, null);
    }

    public static void warn(String tag, String text, Throwable e) {
        log(Log.WARN, tag, text, e);
    }

    public static void error(String tag, String text) {
        log(Log.ERROR, tag, text, null);
    }

    public static void error(String tag, String text, Throwable e) {
        log(Log.ERROR, tag, text, e);
    }

    public static void log(int level, String tag, String text, Throwable e) {
        try {
            // Text is clamped once here, so logcat and the queued record both get the same bounded
            // string; the surrounding catch keeps any failure from reaching the caller.
            final String s = limitLength(text);
            if (level >= consoleLevel) logToLogcat(level, tag, s, e);
            enqueue(level, tag, s, e);
        } catch (Throwable ignored) {
        }
    }

    // internal logcat to prevent double formatting
    public static void logToLogcat(int level, String tag, String text, Throwable e) {
        try {
            if (tag == null || tag.isEmpty()) tag = "NONE";
            tag = truncate(TAG_LENGTH_LIMIT, tag);
            text = limitLength(text);
            // Logcat gets the shorter throwableToString form (one throwable, 8 frames, 4096
            // chars), not the full cause chain that LogRecord renders.
            if (e != null) text += '\n' + throwableToString(e);
            switch (level) {
                case Log.VERBOSE: {
                    Log.v(tag, text);
                    return;
                }
                case Log.DEBUG: {
                    Log.d(tag, text);
                    return;
                }
                case Log.INFO: {
                    Log.i(tag, text);
                    return;
                }
                case Log.WARN: {
                    Log.w(tag, text);
                    return;
                }
                // ERROR and any level not listed above go to Log.e.
                default: {
                    Log.e(tag, text);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void enqueue(int level, String tag, String text, Throwable e) {
        boolean reserved = false;
        try {
            // An unlocked quick filter; the stream and handler are checked again under lock before
            // sending.
            if (fileLevel > level || logStream == null) return;

            // reserves one of at most 256 pending slots
            for (int s; ; ) {
                // Retries when another thread changed the count between get and compareAndSet; at
                // 256 the entry is dropped without being queued.
                s = pendingCount.get();
                if (s >= 256) return;
                if (pendingCount.compareAndSet(s, s + 1)) {
                    break;
                }
            }
            // Records that a slot was taken, so the catch block gives it back only in that case.
            reserved = true;

            // Time and thread are taken on the calling thread, so the written line shows when and
            // where the entry was logged, not when it was written.
            final long millis = System.currentTimeMillis();
            final long threadId = android.os.Process.myTid();
            final LogHandler h;
            boolean enqueued;
            synchronized (lock) {
                if ((h = logHandler) != null && logStream != null) {
                    Message msg = h.obtainMessage(1);
                    // The LogRecord, including its throwable rendering, is built here on the
                    // caller's thread, not on the looper.
                    msg.obj = new LogRecord(millis, threadId, level, tag, text, e);
                    enqueued = h.sendMessage(msg);
                } else {
                    enqueued = false;
                }
            }
            // A message that was never queued can't reach LogHandler to release its slot, so the
            // slot is released here.
            if (!enqueued) releasePending();
        } catch (Throwable ignored) {
            if (reserved) releasePending();
        }
    }

    // runs on the looper thread
    public static void dispatch(Message msg) {
        // Only the low byte of what selects the action: 1 writes an entry, 2 cleans up backups,
        // and anything else is ignored.
        switch (msg.what & 0xFF) {
            default:
                return;
            case 1: { // Write Log Entry
                try {
                    final LogRecord rec = (LogRecord) msg.obj;
                    final long ts = rec.timestampMillis;
                    final int level = rec.level;

                    // formats header

                    formatTimestamp(ts);

                    // android info

                    final String h = android.os.Process.myPid() + " " + rec.threadId + " " + (level == Log.VERBOSE ? 'V' : level == Log.DEBUG ? 'D' : level == Log.INFO ? 'I' : level == Log.WARN ? 'W' : level == Log.ERROR ? 'E' : 'X') + " " + rec.tag + ": ";

                    // b1 is the per-record prefix, for example "1234 5678 I Net: " for pid 1234,
                    // thread 5678, INFO level and tag Net; unknown levels show X.
                    final byte[] b1 = h.getBytes(StandardCharsets.UTF_8);
                    final byte[] b2 = rec.text.getBytes(StandardCharsets.UTF_8);

                    // Timestamp + thread and tag. Will be repeated for each section

                    synchronized (lock) {
                        // Null here means shutdown ran after the record was queued, and the record
                        // is skipped.
                        if (logStream != null) {
                            // Message and trace are written as two entries with the same timestamp
                            // and prefix, so the trace starts on its own prefixed line.
                            writeEntry(b1, b2);

                            final String s;
                            if ((s = rec.throwableText) != null) writeEntry(b1, s.getBytes(StandardCharsets.UTF_8));
                            logStream.flush();
                            // Checked only after the whole record is written, so one record is
                            // never split across files and a file can exceed 4 MiB by its last
                            // record.
                            if (logFileSize >= MAX_FILE_SIZE) rotateFiles();
                        }
                    }
                } catch (Throwable ex) {
                    shutdown();
                }
                return;
            }
            case 2: { // Check Log Files and remove older files
                synchronized (lock) {
                    final File d = logDir;
                    if (d == null || !d.isDirectory()) return;

                    final File[] list = d.listFiles();
                    final int len = list == null ? 0 : list.length;
                    for (int i = 0; i < len; i++) {
                        String n;
                        // Matches only uppercase hex suffixes; with maxLogFiles 16,
                        // log_file.txt.11 (17) is deleted and log_file.txt.10 (16) is kept.
                        if (!TextUtils.isEmpty(n = (list[i]).getName()) && n.matches("^log_file\\.txt\\.[0-9A-F]{2}$")) {
                            int h = hexDigit(n.charAt(LOG_FILE_NAME.length() + 1));
                            int l = hexDigit(n.charAt(LOG_FILE_NAME.length() + 2));
                            // Checks if valid
                            if (h >= 0 && l >= 0 && ((h << 4) | l) > maxLogFiles) {
                                // excess files
                                list[i].delete();
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Callers must hold lock with a non-null logStream; every byte written is added to logFileSize
     * so rotation can compare it to MAX_FILE_SIZE.
     */
    public static void writeEntry(byte[] b1, byte[] b2) throws IOException {
        // writes header
        logStream.write(timestampBuffer);
        logFileSize += timestampBuffer.length;
        logStream.write(b1);
        logFileSize += b1.length;
        logStream.write(b2);
        logFileSize += b2.length;

        // terminates the entry with a newline if it has none
        if (b2.length == 0 || b2[b2.length - 1] != '\n') {
            logStream.write('\n');
            ++logFileSize;
        }
    }

    /**
     * Runs under lock from dispatch; the stream is closed before renaming and reopened on a fresh
     * file.
     */
    public static void rotateFiles() {
        try {
            // closes the stream
            logStream.close();
        } catch (Throwable ex) {
            shutdown();
            return;
        }

        // Rotate files: .N-1 -> .N, ..., .01 -> .02
        File f, p = new File(logDir, String.format("%s.%02X", LOG_FILE_NAME, maxLogFiles));
        // Walks from .(maxLogFiles-1) down to .01, renaming each existing file one suffix up into
        // p. If a suffix is missing, the file above it is deleted instead. With 16: .0F moves to
        // .10, then .0E to .0F, and so on. The loop leaves p as .01.
        for (int i = maxLogFiles - 1; i > 0; p = f, --i) {
            f = new File(logDir, String.format("%s.%02X", LOG_FILE_NAME, i));
            if (f.exists()) {
                f.renameTo(p);
            } else if (p.exists()) {
                p.delete();
            }
        }
        // the current file becomes the .01 file
        logFile.renameTo(p);
        // The reopened file is empty, so the byte count starts again.
        logFileSize = 0;
        // Opened without append, so the new current file starts empty.
        try {
            // Re-opens the stream again
            logStream = new FileOutputStream(logFile);
        } catch (Throwable ex) {
            shutdown();
        }
    }

    public static void formatTimestamp(long millis) {
        // Uses the default Calendar, so the fields are in the device's time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int d;

        int y = c.get(Calendar.YEAR);
        timestampBuffer[0] = (byte) (y / 1000 + '0');
        timestampBuffer[1] = (byte) (y % 1000 / 100 + '0');
        timestampBuffer[2] = (byte) (y % 100 / 10 + '0');
        timestampBuffer[3] = (byte) (y % 10 + '0');

        int M = c.get(Calendar.MONTH) + 1;
        timestampBuffer[5] = (byte) (M / 10 + '0');
        timestampBuffer[6] = (byte) (M % 10 + '0');

        d = c.get(Calendar.DAY_OF_MONTH);
        timestampBuffer[8] = (byte) (d / 10 + '0');
        timestampBuffer[9] = (byte) (d % 10 + '0');

        int HH = c.get(Calendar.HOUR_OF_DAY);
        timestampBuffer[11] = (byte) (HH / 10 + '0');
        timestampBuffer[12] = (byte) (HH % 10 + '0');

        int mm = c.get(Calendar.MINUTE);
        timestampBuffer[14] = (byte) (mm / 10 + '0');
        timestampBuffer[15] = (byte) (mm % 10 + '0');

        int ss = c.get(Calendar.SECOND);
        timestampBuffer[17] = (byte) (ss / 10 + '0');
        timestampBuffer[18] = (byte) (ss % 10 + '0');

        int SSS = c.get(Calendar.MILLISECOND);
        // Milliseconds take three digits, for example 7 becomes "007".
        timestampBuffer[20] = (byte) (SSS / 100 + '0');
        timestampBuffer[21] = (byte) (SSS % 100 / 10 + '0');
        timestampBuffer[22] = (byte) (SSS % 10 + '0');
    }

    public static int hexDigit(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'F') return c + 10 - 'A';
        if (c >= 'a' && c <= 'f') return c + 10 - 'a';
        // Returns -1 for any character that is not a hex digit.
        return -1;
    }

    /**
     * shutdown resets the counter to 0 while a handled message may still release afterwards, so
     * the floor keeps the count from going negative.
     */
    public static void releasePending() {
        // decrements the pending counter, never below zero
        for (int c; (c = pendingCount.get()) > 0 && !pendingCount.compareAndSet(c, c - 1); ) {
            // loop
        }
    }

    public static String truncate(int limit, String text) {
        // Null or empty input yields ""; the limit counts chars, not UTF-8 bytes.
        return text == null || text.isEmpty() ? "" : text.length() > limit ? text.substring(0, limit) : text;
    }

    public static String limitLength(String text) {
        return text == null || text.isEmpty() ? "" : text.length() > TEXT_LENGTH_LIMIT ? text.substring(0, TEXT_LENGTH_LIMIT) : text;
    }

    public static void appendLimited(StringBuilder b, String text) {
        if (b.length() >= TEXT_LENGTH_LIMIT) return;

        if (b.length() > 0) b.append('\n');
        // Room is measured after the separator is added: with 32760 chars already in the builder,
        // the newline makes 32761 and only 7 chars of text fit.
        final int l = TEXT_LENGTH_LIMIT - b.length();
        b.append(text, 0, Math.min(text.length(), l));
    }

    public static String throwableToString(Throwable e) {
        try {
            final StringBuilder b = new StringBuilder();
            String throwableName;
            try {
                throwableName = e.getClass().getCanonicalName();
                if (throwableName == null) {
                    throwableName = e.getClass().getName();
                }
            } catch (Throwable ignored) {
                throwableName = "java.lang.Throwable";
            }
            b.append(throwableName).append(':').append(' ');

            String message;
            try {
                message = e.getMessage();
                if (message == null) message = "[UNKNOWN ERROR]";
            } catch (Throwable ignored) {
                message = "[UNAVAILABLE ERROR MESSAGE]";
            }
            b.append(truncate(1024, message));

            StackTraceElement[] stack;
            try {
                stack = e.getStackTrace();
                if (stack == null) stack = new StackTraceElement[0];
            } catch (Throwable ignored) {
                stack = new StackTraceElement[0];
            }
            // The frame loop also stops once the builder reaches 4096 chars, and the result is cut
            // to 4096.
            for (int i = 0, l = Math.min(8, stack.length); i < l && b.length() < 4096; i++) {
                b.append("\n at ").append(stack[i]);
            }
            return truncate(4096, b.toString());
        } catch (Throwable ignored) {
        }
        // Returned when building the string itself throws.
        return "java.lang.Throwable: [UNAVAILABLE]";
    }

    /**
     * Can be called repeatedly. Afterwards enqueue returns early because logStream is null, and a
     * later init creates a new thread because logHandler is null.
     */
    public static void shutdown() {
        try {
            synchronized (lock) {
                if (logStream != null) {
                    try {
                        logStream.close();
                    } catch (Throwable ignored) {
                    }
                    logStream = null;
                }
                logFileSize = 0;
                logFile = null;
                logDir = null;
                if (logThread != null) {
                    try {
                        // Removed messages never reach LogHandler to release their slots, so the
                        // counter is reset to 0 together with the queue.
                        if (logHandler != null) logHandler.removeCallbacksAndMessages(null);
                        pendingCount.set(0);
                        logThread.quitSafely();
                    } catch (Throwable ignored) {
                    }
                    logThread = null;
                    logHandler = null;
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
