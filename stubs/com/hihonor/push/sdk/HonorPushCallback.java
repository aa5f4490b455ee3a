// Stand-in for the HONOR push SDK's HonorPushCallback: the result of a push client request.
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorMessage);
}
