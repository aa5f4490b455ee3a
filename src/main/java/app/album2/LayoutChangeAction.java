package app.album2;

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity;

import android.view.View;

/**
 * Listens for layout changes on a view and asks the activity to recompute its fast-scroll
 * position. Both kind branches make the same call, so kind does not change the behaviour.
 */
public final class LayoutChangeAction implements View.OnLayoutChangeListener {

    public final int kind;
    public final LQAlbumListActivity activity;

    public LayoutChangeAction(
            LQAlbumListActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int a, int b, int c, int d, int e, int f, int g, int h) {
        switch (kind) {
            case 0: {
                final LQAlbumListActivity activity = this.activity;
                activity.updateFastScrollPosition();
                return;
            }
            default: {
                final LQAlbumListActivity activity2 = this.activity;
                activity2.updateFastScrollPosition();
                return;
            }
        }
    }
}
