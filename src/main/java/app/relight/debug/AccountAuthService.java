/*
 * Holds the app-wide account service: one instance, created by init from the application context,
 * wraps the API client and the encrypted session store. Token checks run on the named
 * "lumaq.account.auth" pool, except when no access token is stored; then the session is cleared
 * and the callback answers at once. syncProfile copies the stored profile into CameraApiClients.
 * init must run before getInstance, which otherwise throws.
 */
package app.relight.debug;

import ai.ellalin.network.camera.CameraApiClient;
import ai.ellalin.network.camera.CameraApiException;

import android.content.Context;

import androidx.media3.common.util.f_2;
import androidx.media3.datasource.c_2;

import app.push.PushBootstrap;
import app.camera3.DispatchTask;
import app.util.ThreadPools;

import java.util.concurrent.Callable;

public final class AccountAuthService {
    public static AccountAuthService instance;
    public final Context appContext;
    public final CameraApiClient apiClient;
    public final AccountSessionStore session;

    public AccountAuthService(Context context) {
        // Only the application context is kept, so the caller's context is not held past this
        // call.
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        this.apiClient = CameraApiClients.getClient(applicationContext);
        this.session = new AccountSessionStore(applicationContext);
    }

    public static synchronized AccountAuthService getInstance() {
        AccountAuthService accountAuthService;
        synchronized (AccountAuthService.class) {
            accountAuthService = instance;
            if (accountAuthService == null) {
                throw new IllegalStateException("AccountAuthService is not initialized");
            }
        }
        return accountAuthService;
    }

    /**
     * Later calls are ignored, so the first context passed wins.
     */
    public static synchronized void init(Context context) {
        synchronized (AccountAuthService.class) {
            if (instance == null) {
                instance = new AccountAuthService(context);
            }
        }
    }

    /**
     * Wraps the callable and callback in a DispatchTask and runs it on the same named auth pool
     * that checkSession uses.
     */
    public static void submitAuthTask(Callable callable, CameraResultCallback cameraResultCallback) {
        ThreadPools.executeNamed("lumaq.account.auth", new DispatchTask(callable, cameraResultCallback, 17));
    }

    public final void checkSession(AuthCallback authCallback) {
        String string = this.session.getString("access_token");
        // With no token, the session is wiped, push is bootstrapped, and onSuccess runs on the
        // caller's thread before this method returns.
        if (string.isEmpty()) {
            this.session.clear();
            PushBootstrap.bootstrap(this.appContext, true);
            authCallback.onSuccess();
            return;
        }
        SessionEndAction sessionTokenTask = new SessionEndAction(this, string, 0);
        ThreadPools.executeNamed("lumaq.account.auth", new f_2(this, 21, sessionTokenTask, authCallback));
    }

    /**
     * Same as checkSession, except the SessionEndAction gets 1 instead of 0 as its last argument.
     */
    public final void checkSessionUpdate(AuthCallback authCallback) {
        String string = this.session.getString("access_token");
        if (string.isEmpty()) {
            this.session.clear();
            PushBootstrap.bootstrap(this.appContext, true);
            authCallback.onSuccess();
            return;
        }
        SessionEndAction sessionTokenTask = new SessionEndAction(this, string, 1);
        ThreadPools.executeNamed("lumaq.account.auth", new f_2(this, 21, sessionTokenTask, authCallback));
    }

    public final void validateStoredSessionAsync() {
        String string = this.session.getString("access_token");
        // Without a stored token there is no session to check with the server.
        if (string.isEmpty()) {
            return;
        }
        submitAuthTask(new c_2(this, string, 5), new SessionValidationCallback(this));
    }

    /**
     * Returns the exception's own message, untrimmed, when it has any non-space text, else string
     * resource i; e.g. a message of "  " falls back to the resource.
     */
    public final String errorMessage(CameraApiException cameraApiException, int i) {
        String message = cameraApiException.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return cameraApiException.getMessage();
        }
        return this.appContext.getString(i);
    }

    public final void syncProfile() {
        AccountSessionStore accountSessionStore = this.session;
        String uid = accountSessionStore.getString("account_uid");
        String nickname = accountSessionStore.getString("nickname");
        String mobile = AccountSessionStore.resolveMobile(accountSessionStore.getString("mobile"), null);
        // The profile is pushed to CameraApiClients only when both a uid and an access token are
        // stored.
        if (uid.isEmpty() || accountSessionStore.getString("access_token").isEmpty()) {
            return;
        }
        // pro_available goes through Boolean.parseBoolean, so only "true" in any letter case
        // counts; an empty or unreadable value gives false.
        CameraApiClients.saveSession(uid, mobile, nickname, accountSessionStore.getString("region"), Boolean.parseBoolean(accountSessionStore.getString("pro_available")), accountSessionStore.getString("vip_level"));
    }
}
