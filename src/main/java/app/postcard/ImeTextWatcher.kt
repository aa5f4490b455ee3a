package app.postcard

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.BaseInputConnection

/**
 * Stores the live input text on the controller and commits it right away, except while an IME
 * composition is in progress (a composing span is present).
 * `ignoreTextChanges` keeps programmatic text changes from being stored and committed again.
 */
class ImeTextWatcher(
    val controller: QuoteEditorDialog,
) : TextWatcher {

    override fun afterTextChanged(text: Editable) {
        if (controller.ignoreTextChanges) return
        // The stored quote is updated on every change, including during composition.
        controller.quote = PostcardQuote(0, text.toString())
        // getComposingSpanStart returns a negative value when no composing span exists. Committing
        // only then keeps half-composed input from being committed.
        if (BaseInputConnection.getComposingSpanStart(text) < 0) {
            controller.updateQuote(controller.quote)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
}
