/*
 * Captures one log entry as final fields on the calling thread. The tag and text are clamped
 * through Logger helpers, and an attached throwable with its cause chain is rendered into bounded
 * text. Logger.enqueue builds it, and Logger.dispatch later reads it on the looper thread,
 * skipping the trace section when throwableText is null.
 */
package app.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class LogRecord {
    public final long timestampMillis;
    public final long threadId;
    public final int level;
    public final String tag; // limited to 128 chars
    public final String text; // limited to 32768 chars
    public final String throwableText; // limited to 32768 chars

    public LogRecord(long timestampMillis, long threadId, int level, String tag, String text, Throwable e) {
        this.timestampMillis = timestampMillis;
        this.threadId = threadId;
        this.level = level;

        tag = Logger.limitLength(tag);
        // limitLength turns null into "", so a null or empty tag becomes "NONE"; a 200-char tag
        // keeps only its first 128 chars.
        this.tag = !tag.isEmpty() ? tag.substring(0, Math.min(Logger.TAG_LENGTH_LIMIT, tag.length())) : "NONE";

        this.text = Logger.limitLength(text);

        String throwableText = null;
        if (e != null) {
            final StringBuilder b = new StringBuilder();
            // Compares by identity, so a cause chain that loops back to an earlier throwable ends
            // the walk instead of cycling.
            final Set<Throwable> visitedCauses = Collections.newSetFromMap(new IdentityHashMap<>());

            int causeDepth = 0;
            Throwable workingThrowable = e;
            // At most 8 throwables are rendered: the original plus up to 7 causes.
            while (workingThrowable != null && causeDepth < 8 && visitedCauses.add(workingThrowable)) {
                String throwableName;
                try {
                    throwableName = workingThrowable.getClass().getCanonicalName();
                    // getCanonicalName returns null for anonymous and local classes, so the
                    // runtime name is used for them.
                    if (throwableName == null) {
                        throwableName = workingThrowable.getClass().getName();
                    }
                } catch (Throwable ex) {
                    throwableName = "java.lang.Throwable";
                }

                String message;
                try {
                    message = workingThrowable.getMessage();
                    if (message == null) message = "[UNKNOWN ERROR]";
                } catch (Throwable ex) {
                    message = "[UNAVAILABLE ERROR MESSAGE]";
                }

                // Each header line is cut to 1024 chars; appendLimited then adds the newline
                // separator and clamps the total to 32768.
                Logger.appendLimited(b, Logger.truncate(1024, (causeDepth == 0 ? "" : "Caused by ") + throwableName + ": " + message));

                StackTraceElement[] stack;
                try {
                    stack = workingThrowable.getStackTrace();
                    if (stack == null) stack = new StackTraceElement[0];
                } catch (Throwable ex) {
                    stack = new StackTraceElement[0];
                }
                // Only the first 64 frames of each throwable are written.
                for (int i = 0, l = Math.min(64, stack.length); i < l; i++) {
                    StackTraceElement stackTraceElement = stack[i];
                    Logger.appendLimited(b, Logger.truncate(1024, "at " + stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + "(" + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ")"));
                    if (b.length() >= Logger.TEXT_LENGTH_LIMIT) {
                        // track limit reached, not necessary to continue
                        throwableText = Logger.truncate(Logger.TEXT_LENGTH_LIMIT, b.toString());
                        // The final field has to be assigned on this early-return path too,
                        // because the assignment below is never reached from here.
                        this.throwableText = throwableText;
                        return;
                    }
                }
                try {
                    workingThrowable = workingThrowable.getCause();
                } catch (Throwable ex) {
                    workingThrowable = null;
                }
                ++causeDepth;
            }
            throwableText = Logger.truncate(Logger.TEXT_LENGTH_LIMIT, b.toString());
        }
        this.throwableText = throwableText;
    }
}
