/*
 * Holds an STS credentials response together with an expiryMillis value; both fields are final and
 * are set once by the constructor.
 */
package analytics.sls;

import ai.ellalin.network.camera.CameraLogStsCredentialsResponse;

public final class CachedCredentials {
  public final CameraLogStsCredentialsResponse credentials;
  public final long expiryMillis;

  public CachedCredentials(CameraLogStsCredentialsResponse credentials, long expiryMillis) {
    this.credentials = credentials;
    this.expiryMillis = expiryMillis;
  }
}
