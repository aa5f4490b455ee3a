// Stand-in for the Alibaba SDK error library's ErrorDefine: a family of error codes that share
// one prefix.
package com.alibaba.sdk.android.error;

public class ErrorDefine {
    private final String prefix;

    public ErrorDefine(String prefix) {
        this.prefix = prefix;
    }

    /** Starts an SDK error whose code is this family's prefix followed by code. */
    public ErrorCode.Builder defineSdkError(String code) {
        return new ErrorCode.Builder(prefix + code);
    }
}
