/*
 * Receives the result of the server nickname update that NicknameClickListener submits; it closes
 * the editor on success and reports errors on failure.
 */
package app.relight.debug;

import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.ui.settings.LumaQNicknameEditActivity;
import ai.ellalin.network.camera.CameraApiException;
import ai.ellalin.network.camera.CameraAuthResponses;

import android.content.Intent;

import app.ui.common.NetworkUtils;
import app.util.ToastUtils;

public final class NicknameUpdateCallback implements CameraResultCallback {
    public final LumaQNicknameEditActivity activity;
    /**
     * The trimmed nickname that was sent, used when the profile comes back without one.
     */
    public final String fallbackNickname;

    public NicknameUpdateCallback(LumaQNicknameEditActivity lumaQNicknameEditActivity, String str) {
        this.activity = lumaQNicknameEditActivity;
        this.fallbackNickname = str;
    }

    @Override
    public final void onFailure(CameraApiException cameraApiException) {
        LumaQNicknameEditActivity lumaQNicknameEditActivity = this.activity;
        // handleNetworkError gets the first chance; when it returns true, the generic failure
        // toast is skipped.
        if (NetworkUtils.handleNetworkError(lumaQNicknameEditActivity, cameraApiException, true)) {
            return;
        }
        ToastUtils.showToastResource(lumaQNicknameEditActivity, R.string.login_nickname_update_failed);
    }

    @Override
    public final void onSuccess(Object obj) {
        CameraAuthResponses.Profile profile = (CameraAuthResponses.Profile) obj;
        String str = profile.nickname;
        // Only null falls back; an empty server nickname is returned as is.
        if (str == null) {
            str = this.fallbackNickname;
        }
        Intent intent = new Intent();
        // Uses the same extra key and result code as the signed-out path in NicknameClickListener,
        // so the caller reads one result either way.
        intent.putExtra("extra_nickname", str);
        LumaQNicknameEditActivity lumaQNicknameEditActivity = this.activity;
        lumaQNicknameEditActivity.setResult(-1, intent);
        lumaQNicknameEditActivity.finish();
    }
}
