/*
 * Mutable holder for one view's touch-delegate setup: the original and expanded delegates, the
 * slop, the target view and an installed flag.
 */
package app.camera6;

import android.view.TouchDelegate;
import android.view.View;

public final class TouchDelegateState {
    public TouchDelegate expandedDelegate;
    public TouchDelegate originalDelegate;
    public int slop;
    public View target;
    public boolean installed;
}
