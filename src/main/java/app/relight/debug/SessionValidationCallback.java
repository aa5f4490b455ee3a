/*
 * Handles the result of validating the stored session. An UNAUTHORIZED failure or an invalid
 * session clears the local store and runs push setup again with true. A valid session merges the
 * server fields with stored values and writes them encrypted. It then copies them to
 * CameraApiClients and runs push setup with false.
 */
package app.relight.debug;

import ai.ellalin.network.camera.CameraApiErrorType;
import ai.ellalin.network.camera.CameraApiException;
import ai.ellalin.network.camera.CameraAuthResponses;

import android.content.Context;

import java.util.LinkedHashMap;

import app.push.PushBootstrap;
import app.util.Logger;

public final class SessionValidationCallback implements CameraResultCallback {
    public final AccountAuthService owner;

    public SessionValidationCallback(AccountAuthService accountAuthService) {
        this.owner = accountAuthService;
    }

    @Override // app.relight.debug.CameraResultCallback
    public final void onFailure(CameraApiException cameraApiException) {
        // Only the UNAUTHORIZED type drops the session; failures of any other type keep local data
        // and are only logged.
        if (cameraApiException.getType() == CameraApiErrorType.UNAUTHORIZED) {
            AccountAuthService accountAuthService = this.owner;
            accountAuthService.session.clear();
            PushBootstrap.bootstrap(accountAuthService.appContext, true);
        }
        // Logged at level 5 for every failure type, after any clearing.
        Logger.log(5, "AccountAuthService", "validateStoredSessionAsync: failed.", cameraApiException);
    }

    @Override // app.relight.debug.CameraResultCallback
    public final void onSuccess(Object obj) {
        CameraAuthResponses.Session session = (CameraAuthResponses.Session) obj;
        AccountAuthService accountAuthService = this.owner;
        Context context = accountAuthService.appContext;
        AccountSessionStore accountSessionStore = accountAuthService.session;
        // An answer saying the session is invalid is treated like an UNAUTHORIZED failure: clear,
        // then push setup with true.
        if (!session.valid) {
            Logger.warn("AccountAuthService", "validateStoredSessionAsync: session is invalid.");
            accountSessionStore.clear();
            PushBootstrap.bootstrap(context, true);
        } else {
            accountSessionStore.getClass();
            // The uid comes from accountUid with accountId as defaultValue's second argument. That
            // result in turn serves as the second argument for account_id, so each key can draw on
            // the other.
            String resolveValue = AccountSessionStore.defaultValue(session.accountUid, session.accountId);
            String firstNonBlank = AccountSessionStore.defaultValue(session.nickname, accountSessionStore.getString("nickname"));
            // Nickname, device_id and region pair the server value with the currently stored one
            // through defaultValue; mobile uses resolveMobile for the same pairing.
            String resolveValue2 = AccountSessionStore.resolveMobile(session.mobile, accountSessionStore.getString("mobile"));
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            linkedHashMap.put("account_id", AccountSessionStore.defaultValue(session.accountId, resolveValue));
            linkedHashMap.put("account_uid", resolveValue);
            linkedHashMap.put("nickname", firstNonBlank);
            linkedHashMap.put("mobile", resolveValue2);
            linkedHashMap.put("device_id", AccountSessionStore.defaultValue(session.deviceId, accountSessionStore.getString("device_id")));
            linkedHashMap.put("region", AccountSessionStore.defaultValue(session.region, accountSessionStore.getString("region")));
            CameraAuthResponses.Entitlements entitlements = session.entitlements;
            // Without an entitlements object, pro_available and vip_level keep their stored
            // strings. With one, pro_available becomes the string form of proAvailable.
            linkedHashMap.put("pro_available", entitlements == null ? accountSessionStore.getString("pro_available") : String.valueOf(entitlements.proAvailable));
            CameraAuthResponses.Entitlements entitlements2 = session.entitlements;
            linkedHashMap.put("vip_level", entitlements2 == null ? accountSessionStore.getString("vip_level") : AccountSessionStore.defaultValue(entitlements2.vipLevel, ""));
            // All eight keys are written in one call, after every value has been computed.
            accountSessionStore.putEncryptedValues(linkedHashMap);
            // Region, pro_available and vip_level are read back from the map, so the client copy
            // matches what was just stored. Boolean.parseBoolean gives false for null or any text
            // other than true, ignoring case.
            CameraApiClients.saveSession(resolveValue, resolveValue2, firstNonBlank, (String) linkedHashMap.get("region"), Boolean.parseBoolean((String) linkedHashMap.get("pro_available")), (String) linkedHashMap.get("vip_level"));
            // Push setup here passes false, unlike the true used on the clearing paths.
            PushBootstrap.bootstrap(context, false);
            Logger.info("AccountAuthService", "validateStoredSessionAsync: session valid=true");
        }
    }
}
