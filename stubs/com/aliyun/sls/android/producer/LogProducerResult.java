// Stand-in for the Aliyun SLS log producer's LogProducerResult: the result codes that the
// producer answers with.
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    LOG_PRODUCER_OK(0),
    LOG_PRODUCER_PARAMETERS_INVALID(1),
    LOG_PRODUCER_SEND_UNAUTHORIZED(2);

    private final int code;

    LogProducerResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isLogProducerResultOk() {
        return this == LOG_PRODUCER_OK;
    }

    /** Throws IllegalArgumentException for a code that no result has. */
    public static LogProducerResult fromInt(int code) {
        for (LogProducerResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        throw new IllegalArgumentException("unknown log producer result: " + code);
    }
}
