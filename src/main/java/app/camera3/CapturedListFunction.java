/*
 * Supplies values for CapturedImageListActivity as a no-argument function whose result depends on
 * the mode: 0 builds the album grid adapter, 1 starts deleting the selected records and returns
 * Unit, and any other mode reports whether save actions may run.
 */
package app.camera3;

import ai.ellalin.lumaq.CapturedImageListActivity;

import androidx.core.view.inputmethod.TaggedCallbackAdapter;
import app.album.PolaroidAlbumAdapter;
import app.util.ThreadPools;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class CapturedListFunction implements Function0 {
    public final int mode;
    public final CapturedImageListActivity activity;

    public CapturedListFunction(CapturedImageListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Object value;
        switch (mode) {
            case 0:
                // The gallery adapter is the album grid's adapter, item clicks going to the activity
                // as in CapturedImageListActivity.initView.
                PolaroidAlbumAdapter albumAdapter = new PolaroidAlbumAdapter();
                albumAdapter.setOnItemClick(new TaggedCallbackAdapter(activity, 22));
                value = albumAdapter;
                return value;
            case 1:
                // toList takes a snapshot, so the background delete works on the selection as it
                // is now; an empty selection starts no task.
                List list = CollectionsKt.toList(activity.getSelectedRecordIds());
                if (!list.isEmpty()) {
                    ThreadPools.executeNamed("lumaq.polaroid.album.delete", new DispatchTask(list, activity, 7));
                }
                value = Unit.INSTANCE;
                return value;
            default:
                // Boxed to a Boolean that is true only while no save is in progress.
                value = !activity.getSaveActionInProgress();
                return value;
        }
    }
}
