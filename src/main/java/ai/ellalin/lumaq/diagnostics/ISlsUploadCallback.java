/*
 * Binder callback through which the upload side reports three counts back to its client.
 */
package ai.ellalin.lumaq.diagnostics;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service-to-client result callback.
 */
public interface ISlsUploadCallback extends IInterface {
    void reportCounts(int blobAccepted, int req, int fb) throws RemoteException;
}
