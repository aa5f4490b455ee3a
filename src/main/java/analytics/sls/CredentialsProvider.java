/*
 * Holds the application context, the shared EpochGuard, a MertensBackend and a mutable credentials
 * cache; SlsUploader.clearPending resets cached and cachedAt while holding this object's monitor.
 */
package analytics.sls;

import android.content.Context;

import app.multiframe.MertensBackend;

public final class CredentialsProvider {
  public final Context appContext;
  public final EpochGuard state;
  public final MertensBackend clock;
  public CachedCredentials cached;
  public long cachedAt;

  public CredentialsProvider(Context context, EpochGuard state, MertensBackend clock) {
    appContext = context.getApplicationContext();
    this.state = state;
    this.clock = clock;
  }
}
