package task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The single thread that handles received push messages, in arrival order. */
public final class TaskExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskExecutor() {
    }
}
