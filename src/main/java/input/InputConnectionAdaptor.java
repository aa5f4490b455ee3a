package input;

import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextPaint;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

/**
 * An input connection over one editable text: arrow keys move (or, with shift, extend) the
 * selection. Vertical moves use an unbounded-width layout of the text, so only explicit line
 * breaks make lines.
 */
public class InputConnectionAdaptor extends BaseInputConnection {
    public final Editable editable;
    public final EditorInfo editorInfo;
    private final Layout layout;

    public InputConnectionAdaptor(View targetView, Editable editable, EditorInfo editorInfo) {
        super(targetView, true);
        this.editable = editable;
        this.editorInfo = editorInfo;
        this.layout = new DynamicLayout(editable, new TextPaint(), Integer.MAX_VALUE,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    /** False when there is no selection; otherwise the caret moves one character. */
    public boolean handleHorizontalMovement(boolean isLeft, boolean isShiftPressed) {
        int selStart = Selection.getSelectionStart(editable);
        int selEnd = Selection.getSelectionEnd(editable);
        if (selStart < 0 || selEnd < 0) {
            return false;
        }
        int length = editable.length();
        int newEnd = isLeft
                ? (selEnd > 0 ? Character.offsetByCodePoints(editable, Math.min(selEnd, length), -1) : 0)
                : (selEnd < length ? Character.offsetByCodePoints(editable, selEnd, 1) : length);
        // A collapsed selection without shift moves the caret; otherwise the end is extended.
        if (selStart == selEnd && !isShiftPressed) {
            setSelection(newEnd, newEnd);
        } else {
            setSelection(selStart, newEnd);
        }
        return true;
    }

    /** False when there is no selection; otherwise the caret moves one line. */
    public boolean handleVerticalMovement(boolean isUp, boolean isShiftPressed) {
        int selStart = Selection.getSelectionStart(editable);
        int selEnd = Selection.getSelectionEnd(editable);
        if (selStart < 0 || selEnd < 0) {
            return false;
        }
        boolean collapse = selStart == selEnd && !isShiftPressed;
        beginBatchEdit();
        if (collapse) {
            if (isUp) {
                Selection.moveUp(editable, layout);
            } else {
                Selection.moveDown(editable, layout);
            }
            int caret = Selection.getSelectionStart(editable);
            setSelection(caret, caret);
        } else {
            if (isUp) {
                Selection.extendUp(editable, layout);
            } else {
                Selection.extendDown(editable, layout);
            }
            setSelection(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));
        }
        endBatchEdit();
        return true;
    }
}
