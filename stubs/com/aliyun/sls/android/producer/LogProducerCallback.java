// Stand-in for the Aliyun SLS log producer's LogProducerCallback: told the result of each batch
// of logs the producer handled.
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String requestId, String errorMessage, int logBytes, int compressedBytes);
}
