// Stand-in for the Aliyun SLS log producer's LogProducerClient. It sends nothing: it keeps every
// log it is given, and when a batch is flushed it answers the callback with LOG_PRODUCER_OK and
// the batch's size in bytes (uncompressed, so both sizes are the same).
package com.aliyun.sls.android.producer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogProducerClient {
    /** Every log given to addLog, in order. */
    public final List<Log> logs = new ArrayList<>();
    private final LogProducerCallback callback;
    private int pendingBytes;

    /** The callback is answered on the thread that flushes, whatever callFromSenderThread says. */
    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback, boolean callFromSenderThread) {
        this.callback = callback;
    }

    /** A non-zero flush ends the current batch. */
    public synchronized LogProducerResult addLog(Log log, int flush) {
        logs.add(log);
        for (Map.Entry<String, String> field : log.getContent().entrySet()) {
            pendingBytes += field.getKey().getBytes(StandardCharsets.UTF_8).length
                    + field.getValue().getBytes(StandardCharsets.UTF_8).length;
        }
        if (flush != 0) {
            int bytes = pendingBytes;
            pendingBytes = 0;
            if (callback != null) {
                callback.onCall(LogProducerResult.LOG_PRODUCER_OK.getCode(), null, null, bytes, bytes);
            }
        }
        return LogProducerResult.LOG_PRODUCER_OK;
    }

    /** Nothing to release: no sender thread or native buffer is held. */
    public void destroyLogProducer() {
    }
}
