package history;

import java.util.ArrayDeque;

/**
 * The most recent events, up to the capacity; the oldest is dropped first.
 */
public final class EventHistory {
    public final int capacity;
    public final ArrayDeque<Object> events = new ArrayDeque<>();

    public EventHistory(int capacity) {
        this.capacity = capacity;
    }
}
