/*
 * Wraps one of six static helpers as a Runnable, chosen by type: types 0 to 4 each pick one helper
 * and any other type picks Futures.b. target is cast to the parameter type that helper takes, so
 * pairing a type with the wrong target throws ClassCastException when run, not when built.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class c_2 implements Runnable {
    public final Object target;
    public final int type;

    public c_2(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                AbstractExecutionThreadService$1.b((AbstractExecutionThreadService$1) this.target);
                return;
            case 1:
                JdkFutureAdapters.ListenableFutureAdapter.a((JdkFutureAdapters.ListenableFutureAdapter) this.target);
                return;
            case 2:
                WrappingExecutorService.a((Callable) this.target);
                return;
            case 3:
                ClosingFuture.c((AutoCloseable) this.target);
                return;
            case 4:
                ClosingFuture.d((ClosingFuture) this.target);
                return;
            default:
                Futures.b((Future) this.target);
                return;
        }
    }
}
