/*
 * Runs an account call as a Callable and writes its result into the session. Type 1 fetches a
 * profile by nickname with a bearer token and saves the resolved nickname; every other type logs
 * in, flattens the response into string session fields, saves them, records the session in
 * CameraApiClients and starts push setup with the app context. Both paths return the parsed
 * response, and an exception from executeEnvelope ends the call before any state is written.
 */
package com.google.common.util.concurrent;

import ai.ellalin.network.camera.CameraApiEndpoints;
import ai.ellalin.network.camera.CameraApiException;
import ai.ellalin.network.camera.CameraAuthResponses;
import ai.ellalin.network.camera.CameraLoginRequest;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import app.relight.debug.AccountAuthService;
import app.relight.debug.AccountSessionStore;
import app.relight.debug.CameraApiClients;
import app.push.PushBootstrap;

public final class q_2 implements Callable {
    public final Object first;
    public final Object second;
    public final Serializable third;
    public final int type;

    /**
     * Arguments arrive as type, third, first, second; third is the bearer token for type 1 and the
     * mobile number entered at login otherwise.
     */
    public q_2(int i, Serializable serializable, Object obj, Object obj2) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
        this.third = serializable;
    }

    @Override
    public final Object call() throws CameraApiException {
        Object obj;
        // Type 1 expects a service, a nickname and a bearer token. Any other type expects a service, a login
        // request and a mobile number.
        switch (this.type) {
            case 1:
                String str = (String) this.second;
                String str2 = (String) this.third;
                AccountAuthService accountAuthService = (AccountAuthService) this.first;
                obj = accountAuthService.apiClient.executeEnvelope(CameraApiEndpoints.withBearerToken(CameraApiEndpoints.profileNickname(str), str2), CameraAuthResponses.Profile.class);
                AccountSessionStore accountSessionStore = accountAuthService.session;
                String str3 = ((CameraAuthResponses.Profile) obj).nickname;
                // The server's nickname wins when present; otherwise the nickname that was asked
                // for is kept.
                if (str3 != null) {
                    str = str3;
                }
                LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
                linkedHashMap.put("nickname", str);
                accountSessionStore.putEncryptedValues(linkedHashMap);
                // A blank nickname, such as "  ", still goes into the session store but leaves
                // CameraApiClients.nickname unchanged; the profile is returned either way.
                if (!str.trim().isEmpty()) {
                    CameraApiClients.nickname = str;
                    return obj;
                }
                return obj;
            default:
                AccountAuthService accountAuthService2 = (AccountAuthService) this.first;
                CameraLoginRequest cameraLoginRequest = (CameraLoginRequest) this.second;
                String requestMobile = (String) this.third;
                obj = accountAuthService2.apiClient.executeEnvelope(CameraApiEndpoints.login(cameraLoginRequest), CameraAuthResponses.Login.class);
                AccountSessionStore accountSessionStore2 = accountAuthService2.session;
                CameraAuthResponses.Login login = (CameraAuthResponses.Login) obj;
                // accountUid passes login.accountId as defaultValue's second argument, and
                // account_id below passes accountUid as its second argument, so each id field can
                // draw on the other.
                String accountUid = AccountSessionStore.defaultValue(login.accountUid, login.accountId);
                String nickname = AccountSessionStore.defaultValue(login.nickname, "");
                String mobile = AccountSessionStore.resolveMobile(login.mobile, requestMobile);
                LinkedHashMap<String, String> linkedHashMap2 = new LinkedHashMap<>();
                linkedHashMap2.put("account_id", AccountSessionStore.defaultValue(login.accountId, accountUid));
                linkedHashMap2.put("account_uid", accountUid);
                linkedHashMap2.put("nickname", nickname);
                linkedHashMap2.put("mobile", mobile);
                linkedHashMap2.put("access_token", AccountSessionStore.defaultValue(login.accessToken, ""));
                linkedHashMap2.put("device_id", AccountSessionStore.defaultValue(login.deviceId, ""));
                linkedHashMap2.put("region", AccountSessionStore.defaultValue(login.region, ""));
                CameraAuthResponses.Entitlements entitlements = login.entitlements;
                // Entitlements may be null: pro_available then becomes "false" and vip_level "",
                // and the string form is parsed back for saveSession so both agree.
                linkedHashMap2.put("pro_available", String.valueOf(entitlements != null && entitlements.proAvailable));
                CameraAuthResponses.Entitlements entitlements2 = login.entitlements;
                linkedHashMap2.put("vip_level", entitlements2 != null ? AccountSessionStore.defaultValue(entitlements2.vipLevel, "") : "");
                // Session values are stored before saveSession and push setup run, and saveSession
                // reads region, pro_available and vip_level back from this map so it gets the same
                // defaulted values.
                accountSessionStore2.putEncryptedValues(linkedHashMap2);
                CameraApiClients.saveSession(accountUid, mobile, nickname, linkedHashMap2.get("region"), Boolean.parseBoolean(linkedHashMap2.get("pro_available")), linkedHashMap2.get("vip_level"));
                PushBootstrap.bootstrap(accountAuthService2.appContext, true);
                return obj;
        }
    }
}
