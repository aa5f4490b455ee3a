/*
 * Waits for one upload in the upload process. Whichever comes first of the callback's report, a
 * recorded failure or the timeout settles the result, and later ones are ignored. finish is the
 * one place that records an outcome and opens the latch, guarded by the finished flag under this
 * object's lock. awaitResult blocks up to two minutes, then either throws the recorded failure or
 * returns counts checked against the expected event count. closeDescriptor sets the descriptor to
 * null after closing it, so repeated calls do nothing.
 */
package ai.ellalin.lumaq.diagnostics;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One upload through the `:sls_upload` process: holds the snapshot descriptor until it is handed
 * over, and waits for the first of the service's result or a failure.
 */
public final class UploadWaiter {
    /**
     * Set to null once closed, so a second closeDescriptor does nothing.
     */
    public ParcelFileDescriptor descriptor;
    public final int expectedEventCount;
    /**
     * Makes finish keep only the first outcome.
     */
    public boolean finished;
    public IBinder binder;
    public SessionDeathRecipient deathRecipient;
    /**
     * Opened once by finish; awaitResult waits on it.
     */
    public final CountDownLatch latch = new CountDownLatch(1);
    public DimensionHolder result;
    public IOException failure;
    /**
     * Binder object handed to the service; its reports call finish or fail on this waiter.
     */
    public final ISlsUploadCallback callback = new ResultCallback(this);

    public UploadWaiter(ParcelFileDescriptor descriptor, int expectedEventCount) {
        this.descriptor = descriptor;
        this.expectedEventCount = expectedEventCount;
    }

    public synchronized void fail(String reason, Throwable cause) {
        // An SlsAuthorizationException passes through as it is, so callers can tell rejected
        // credentials apart. Any other cause, including null, is wrapped in an IOException with
        // the reason as its message.
        finish(null, cause instanceof SlsAuthorizationException
                ? (IOException) cause : new IOException(reason, cause));
    }

    public synchronized void finish(DimensionHolder counts, IOException error) {
        // A report arriving after the timeout, or a second report, is dropped here.
        if (finished) {
            return;
        }
        finished = true;
        result = counts;
        failure = error;
        latch.countDown();
    }

    /** Waits up to two minutes; the counts must add up to the snapshot's event count. */
    public DimensionHolder awaitResult() throws IOException {
        try {
            // On timeout, fail records the failure, but if finish ran first, the earlier outcome
            // stands.
            if (!latch.await(120L, TimeUnit.SECONDS)) {
                fail("sls_process_timeout", null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, then records the failure.
            Thread.currentThread().interrupt();
            fail("sls_upload_interrupted", e);
        }
        // Reads result and failure under the same lock that finish writes them with.
        synchronized (this) {
            if (failure != null) {
                throw failure;
            }
            // Reached only after a success, since every failure path records a non-null
            // IOException. The two counts must add up, for example 40 + 60 against an expected
            // 100; otherwise the upload counts as failed.
            if (result.width + result.height != expectedEventCount) {
                throw new IOException("sls_event_count_mismatch");
            }
            return result;
        }
    }

    public synchronized void closeDescriptor() {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }

    public synchronized void unlinkDeathRecipient() {
        if (binder != null && deathRecipient != null) {
            binder.unlinkToDeath(deathRecipient, 0);
        }
    }

    /** Receives the service's report: status 0 success, 1 rejected credentials, else failure. */
    static final class ResultCallback extends Binder implements ISlsUploadCallback {
        final UploadWaiter waiter;

        ResultCallback(UploadWaiter waiter) {
            this.waiter = waiter;
            attachInterface(this, "ai.ellalin.lumaq.diagnostics.ISlsUploadCallback");
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only transaction 1 carries a report; other codes go to Binder's default handling.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("ai.ellalin.lumaq.diagnostics.ISlsUploadCallback");
            // Three ints, read in the order status, operations, diagnostics.
            reportCounts(data.readInt(), data.readInt(), data.readInt());
            return true;
        }

        @Override
        public void reportCounts(int status, int operations, int diagnostics) {
            // Success carries the counts that awaitResult checks against the expected total.
            if (status == 0) {
                waiter.finish(new DimensionHolder(operations, diagnostics), null);
            } else if (status == 1) {
                // Status 1 becomes SlsAuthorizationException, which fail passes on unwrapped.
                waiter.fail("sls_authorization_failed", new SlsAuthorizationException());
            } else {
                waiter.fail("sls_upload_failed", null);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
