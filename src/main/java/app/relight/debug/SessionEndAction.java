/*
 * Ends the account session on the server and then locally. Action 0 cancels the account with
 * reason user_request, and any other value logs out. Both send the stored token as a bearer
 * credential, then clear the session store and run push setup again with true.
 */
package app.relight.debug;

import ai.ellalin.network.camera.CameraApiEndpoints;
import ai.ellalin.network.camera.CameraApiException;

import app.push.PushBootstrap;

public final class SessionEndAction {
    public final int action;
    public final AccountAuthService host;
    public final String token;

    public SessionEndAction(AccountAuthService accountAuthService, String str, int i) {
        this.action = i;
        this.host = accountAuthService;
        this.token = str;
    }

    public final void endSession() throws CameraApiException {
        switch (this.action) {
            case 0:
                AccountAuthService accountAuthService = this.host;
                // If the request throws, the exception leaves before clear. Local session
                // data and push setup then stay as they were.
                accountAuthService.apiClient.executeEmptyEnvelope(CameraApiEndpoints.withBearerToken(CameraApiEndpoints.accountCancel("user_request"), this.token));
                accountAuthService.session.clear();
                PushBootstrap.bootstrap(accountAuthService.appContext, true);
                return;
            default:
                AccountAuthService accountAuthService2 = this.host;
                // Logout keeps the same order as cancellation: server call, then clear, then push
                // setup. A thrown CameraApiException therefore leaves local data untouched here
                // too.
                accountAuthService2.apiClient.executeEmptyEnvelope(CameraApiEndpoints.withBearerToken(CameraApiEndpoints.logout(), this.token));
                accountAuthService2.session.clear();
                PushBootstrap.bootstrap(accountAuthService2.appContext, true);
                return;
        }
    }
}
