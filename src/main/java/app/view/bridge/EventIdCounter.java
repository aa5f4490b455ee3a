package app.view.bridge;

import java.util.concurrent.atomic.AtomicLong;

/** The ids of tracked pointer events, unique in the process. */
public final class EventIdCounter {
    public static final AtomicLong counter = new AtomicLong(0L);

    private EventIdCounter() {
    }
}
