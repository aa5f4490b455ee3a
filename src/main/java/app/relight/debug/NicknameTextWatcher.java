/*
 * Keeps the nickname editor's clear button in step with its input: on each text change it hides
 * the button when the input is empty and shows it otherwise; the before and after hooks do
 * nothing.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQNicknameEditActivity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public final class NicknameTextWatcher implements TextWatcher {
    public final LumaQNicknameEditActivity activity;

    public NicknameTextWatcher(LumaQNicknameEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        LumaQNicknameEditActivity activity = this.activity;
        // Either view may be null, and then the change is ignored; the length comes from the
        // input, not the charSequence argument, and 8 and 0 are View.GONE and View.VISIBLE.
        View view = activity.clearButton;
        if (view != null) {
            EditText editText = activity.nicknameInput;
            if (editText != null) {
                // The clear button is shown only while there is text.
                view.setVisibility(editText.getText().length() == 0 ? 8 : 0);
            }
        }
    }
}
