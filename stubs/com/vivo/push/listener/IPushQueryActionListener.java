// Stand-in for the vivo push SDK's IPushQueryActionListener: the answer to a query, a result on
// success or an error on failure.
package com.vivo.push.listener;

public interface IPushQueryActionListener<R, E> {
    void onSuccess(R result);

    void onFail(E error);
}
