package app.view.bridge;

import android.util.LongSparseArray;
import android.view.MotionEvent;

import java.util.PriorityQueue;

/** Copies of the pointer events sent to an overlay engine, by event id, until it answers them. */
public final class MotionEventPool {
    public static MotionEventPool instance;
    public final LongSparseArray<MotionEvent> eventsById = new LongSparseArray<>();
    public final PriorityQueue<Long> pendingIds = new PriorityQueue<>();
}
