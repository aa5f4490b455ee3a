package ai.ellalin.lumaq.diagnostics;

import android.os.IBinder;

/**
 * Fails the upload session when the upload process dies.
 */
public final class SessionDeathRecipient implements IBinder.DeathRecipient {
    public final UploadWaiter session;

    public SessionDeathRecipient(UploadWaiter session) {
        this.session = session;
    }

    /**
     * This reports the same code as onBindingDied, so both ways a process can die look alike to
     * the waiter.
     */
    @Override
    public void binderDied() {
        session.fail("sls_process_died", null);
    }
}
