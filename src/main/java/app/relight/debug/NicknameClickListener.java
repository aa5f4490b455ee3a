/*
 * One click listener serves three buttons of the nickname editor, picked by variant: 0 closes the
 * screen, 1 validates and saves, and any other value empties the input. Saving checks the trimmed
 * text for emptiness, then length, then sensitive words, and stops at the first failing check with
 * a short toast. A signed-out user gets the nickname back as the activity result at once;
 * otherwise the change goes to the server through AccountAuthService, and NicknameUpdateCallback
 * finishes the screen.
 */
package app.relight.debug;

import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.ui.settings.LumaQNicknameEditActivity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.util.ToastUtils;

import com.google.common.util.concurrent.q_2;

import java.util.Locale;

public final class NicknameClickListener implements View.OnClickListener {
    public final int variant;
    public final LumaQNicknameEditActivity activity;

    public NicknameClickListener(LumaQNicknameEditActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        LumaQNicknameEditActivity lumaQNicknameEditActivity = this.activity;
        switch (this.variant) {
            case 0: {
                lumaQNicknameEditActivity.finish();
                return;
            }
            case 1: {
                EditText editText = lumaQNicknameEditActivity.nicknameInput;
                // A missing input field reads as empty text, which then fails the empty check.
                String text = editText != null ? editText.getText().toString() : "";
                String trim = text.trim();
                if (trim.isEmpty()) {
                    ToastUtils.showToast(lumaQNicknameEditActivity, lumaQNicknameEditActivity.getString(R.string.nickname_empty_error), 0);
                    return;
                }
                // Length counts UTF-16 units of the trimmed text, so "  abc  " passes as 3.
                if (trim.length() > 32) {
                    ToastUtils.showToast(lumaQNicknameEditActivity, lumaQNicknameEditActivity.getString(R.string.nickname_too_long_error), 0);
                    return;
                }
                // Reject nicknames that contain any of the sensitive words.
                String lowerNickname = trim.toLowerCase(Locale.ROOT);
                // Exactly the first 16 entries of sensitiveWords are checked, as case-insensitive
                // substrings.
                for (int index = 0; index < 16; index++) {
                    if (lowerNickname.contains(CameraApiClients.sensitiveWords[index].toLowerCase(Locale.ROOT))) {
                        ToastUtils.showToast(lumaQNicknameEditActivity, lumaQNicknameEditActivity.getString(R.string.nickname_sensitive_error), 0);
                        return;
                    }
                }
                // An empty userId, as left by AccountSessionStore.clear, means no signed-in
                // account, so the result is returned locally with -1 (RESULT_OK).
                if (CameraApiClients.userId.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("extra_nickname", trim);
                    lumaQNicknameEditActivity.setResult(-1, intent);
                    lumaQNicknameEditActivity.finish();
                    return;
                }
                NicknameUpdateCallback nicknameUpdateCallback = new NicknameUpdateCallback(lumaQNicknameEditActivity, trim);
                AccountAuthService accountAuthService = AccountAuthService.getInstance();
                // getInstance throws if AccountAuthService.init has not run.
                AccountAuthService.submitAuthTask(new q_2(1, accountAuthService.session.getString("access_token"), accountAuthService, trim), nicknameUpdateCallback);
                return;
            }
            default:
                lumaQNicknameEditActivity.nicknameInput.setText("");
                return;
        }
    }
}
