package app.postcard;

import android.view.inputmethod.InputMethodManager;

/*
 * Task on the quote editor; kind 0 reveals the bar, kind 1 marks it as dismissing,
 * any other kind focuses the input field and shows the soft keyboard.
 */
public final class EditorFocusRunnable implements Runnable {
   public final int kind;
   public final QuoteEditorDialog editor;

   public EditorFocusRunnable(QuoteEditorDialog editor, int kind) {
      this.kind = kind;
      this.editor = editor;
   }

   @Override
   public final void run() {
      switch (kind) {
         case 0:
            editor.revealBar();
            return;
         case 1:
            editor.dismissing = true;
            return;
         default: {
            // Focus must move first, because the input method manager only shows the keyboard for
            // a view that has focus.
            editor.inputField.requestFocus();
            InputMethodManager inputMethodManager = editor.getContext().getSystemService(InputMethodManager.class);
            if (inputMethodManager != null) {
               // Flag 1 is SHOW_IMPLICIT. If the service is unavailable, the field still gets
               // focus but no keyboard appears.
               inputMethodManager.showSoftInput(editor.inputField, 1);
            }
            return;
         }
      }
   }
}
