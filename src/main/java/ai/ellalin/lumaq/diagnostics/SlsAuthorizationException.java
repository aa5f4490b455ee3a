/*
 * IOException with the fixed message sls_authorization_failed, thrown by awaitResult for
 * unauthorized or invalid-parameter sends.
 */
package ai.ellalin.lumaq.diagnostics;

import java.io.IOException;

public final class SlsAuthorizationException extends IOException {
  public SlsAuthorizationException() {
    super("sls_authorization_failed");
  }
}
