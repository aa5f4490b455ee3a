/*
 * Routes the SLS producer's send callback to the UploadResult currently assigned. It writes the
 * result code and log count under that token's monitor, then counts down the token's latch so a
 * thread waiting in awaitResult wakes.
 */
package ai.ellalin.lumaq.diagnostics;

import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerResult;

import java.util.concurrent.CountDownLatch;

/**
 * Bridges native callbacks to the assigned upload result.
 */
final class AliyunSlsUserOperationLogUploader$CallbackRouter implements LogProducerCallback {

    public UploadResult uploadResult;

    @Override
    public synchronized void onCall(final int res, final String logGroupBytes, final String userParamBytes, final int logCount, final int req) {
        UploadResult token = uploadResult;
        if (token == null) return;
        try {
            final LogProducerResult producerResult = LogProducerResult.fromInt(res);
            synchronized (token) {
                // Only the first callback for a token is kept, so the latch is counted down once
                // and the first outcome stands.
                if (token.done) return;
                token.done = true;
                token.result = producerResult;
                token.rejectedCount = logCount;
                ((CountDownLatch) token.callbackLatch).countDown();
            }
        } catch (Throwable ignored) {
            // If converting the code fails, the token still completes with a null result and count
            // 0, which awaitResult reports as sls_send_failed instead of waiting for the timeout.
            synchronized (token) {
                if (token.done) return;
                token.done = true;
                token.result = null;
                token.rejectedCount = 0;
                ((CountDownLatch) token.callbackLatch).countDown();
            }
        }
    }

    public AliyunSlsUserOperationLogUploader$CallbackRouter() {
    }
}
