/*
 * Carries one upload request across a service binding and turns every binding outcome into a
 * session result. On connect it records the binder and links a death recipient under the session
 * lock, picks the local service object or a proxy, takes the staged descriptor out of the session
 * once and calls upload with the session callback. Binding death, null binding and disconnection
 * each fail the session with their own reason.
 */
package ai.ellalin.lumaq.diagnostics;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;

/** Correlates one service binding with the single upload request it carries. */
public final class UploadServiceConnection implements ServiceConnection {
    public final Bundle requestBundle;
    public final UploadWaiter session;

    public UploadServiceConnection(Bundle requestBundle, UploadWaiter session) {
        this.requestBundle = requestBundle;
        this.session = session;
    }

    @Override
    public void onBindingDied(ComponentName name) {
        session.fail("sls_process_died", null);
    }

    @Override
    public void onNullBinding(ComponentName name) {
        session.fail("sls_process_null_binding", null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (session) {
            // A session already finished is left alone, so a late connection neither links nor
            // uploads.
            if (session.finished) {
                return;
            }
            session.binder = binder;
            session.deathRecipient = new SessionDeathRecipient(session);
            try {
                binder.linkToDeath(session.deathRecipient, 0);
            } catch (RemoteException exception) {
                session.fail("sls_process_died", exception);
                return;
            }
        }

        // Use the local service object when in-process, otherwise a binder proxy.
        IInterface localInterface = binder.queryLocalInterface("ai.ellalin.lumaq.diagnostics.ISlsUploadService");
        ISlsUploadService service;
        if (localInterface instanceof ISlsUploadService) {
            service = (ISlsUploadService) localInterface;
        } else {
            SlsUploadServiceProxy proxy = new SlsUploadServiceProxy();
            service = proxy;
            proxy.remote = binder;
        }
        final ParcelFileDescriptor stagedSnapshot;
        // Taking and nulling the descriptor under the lock hands it to at most one upload call.
        synchronized (session) {
            stagedSnapshot = session.descriptor;
            session.descriptor = null;
        }
        // Null means the session no longer holds the descriptor, so the upload cannot start.
        if (stagedSnapshot == null) {
            session.fail("sls_snapshot_descriptor_closed", null);
            return;
        }
        try {
            service.upload(requestBundle, stagedSnapshot, session.callback);
        } catch (RemoteException exception) {
            session.fail("sls_process_transaction_failed", exception);
        } finally {
            // The local copy is closed after the call whether it succeeded or not.
            try {
                stagedSnapshot.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        session.fail("sls_process_disconnected", null);
    }
}
