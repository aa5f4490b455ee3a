package app.postcard;

import ai.ellalin.lumaq.ui.widgets.PostcardOverlayView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/*
 * Callback on the overlay view; kind 0 forwards to the random-quote listener,
 * any other kind hides the editor.
 */
public final class PostcardOverlayCallback implements Function0 {
   public final int kind;
   public final PostcardOverlayView view;

   public PostcardOverlayCallback(PostcardOverlayView view, int kind) {
      this.kind = kind;
      this.view = view;
   }

   @Override
   public final Object invoke() {
      switch (kind) {
         case 0: {
            Function0 listener = view.quoteRandomListener;
            // The listener is read into a local once, so the null check and the call see the same
            // value. A null listener makes this a no-op.
            if (listener != null) {
               listener.invoke();
            }
            return Unit.INSTANCE;
         }
         default:
            // Only the flag changes here. No redraw is requested from this callback.
            view.editorShowing = false;
            return Unit.INSTANCE;
      }
   }
}
