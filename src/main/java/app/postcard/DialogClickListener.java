/*
 * Routes clicks on QuoteEditorDialog views to dialog actions by an integer kind fixed at
 * construction. Both closing paths write pendingText before calling dismiss, so the reason is
 * already set when the dialog closes. The third path replaces the input text under the
 * ignoreTextChanges guard, then updates the quote and fires onRandom.
 */
package app.postcard;

import android.view.View;
import android.widget.EditText;

public final class DialogClickListener implements View.OnClickListener {

    public final int kind;
    public final QuoteEditorDialog dialog;
    public DialogClickListener(QuoteEditorDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    // Kind 0 closes the dialog from a blank-area tap when allowed, kind 1 from the button; any other kind shows the next quote.
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                QuoteEditorDialog blankDialog = dialog;
                // A blank-area tap closes the dialog only while its dismissing flag is true.
                // Otherwise the tap is ignored and pendingText stays unchanged.
                if (blankDialog.dismissing) {
                    blankDialog.pendingText = "blank";
                    blankDialog.dismiss();
                }
                return;
            case 1:
                QuoteEditorDialog buttonDialog = dialog;
                buttonDialog.pendingText = "button";
                buttonDialog.dismiss();
                return;
            default:
                QuoteEditorDialog quoteDialog = dialog;
                // onNextQuote's result is cast to PostcardQuote, so any other returned type throws
                // ClassCastException here.
                PostcardQuote quote = (PostcardQuote) quoteDialog.onNextQuote.invoke();
                // The flag is raised around setText so the dialog's text handling can tell this
                // programmatic change from typing. It is cleared before updateQuote runs.
                quoteDialog.ignoreTextChanges = true;
                EditText input = quoteDialog.inputField;
                input.setText(quote.quoteText);
                // Moves the cursor to the end of the new text, for example index 12 for a
                // 12-character quote.
                input.setSelection(input.getText().length());
                quoteDialog.ignoreTextChanges = false;
                quoteDialog.updateQuote(quote);
                quoteDialog.onRandom.invoke();
        }
    }
}
