/*
 * Runs one of three actions against the album list activity, chosen by kind. Kind 0 reloads album
 * content, but only when media permission is held. With no album selected, or outside album mode,
 * it loads the album list. With an album selected, it reloads that album and starts a named
 * background load tied to the current load generation. Kind 1 moves the fast-scroll position, and
 * any other kind ends fast scrolling and redraws its indicator.
 */
package app.album2;

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity;

import app.util.ThreadPools;

public final class AlbumImportTask
    implements Runnable {

    /**
     * Chooses the branch in run: 0 reloads content, 1 updates the fast-scroll position, and any
     * other value stops fast scrolling.
     */
    public final int kind;

    public final LQAlbumListActivity activity;


    public AlbumImportTask(
            LQAlbumListActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = kind;
        LQAlbumListActivity activity = this.activity;
        switch (i) {
            case 0: {
                final LQAlbumListActivity activity2 = activity;
                // Without media permission, kind 0 does nothing, so no load starts until
                // permission is held.
                if (!activity2.hasMediaPermission()) {
                }
                else {
                    if (!activity2.getAlbumMode()) {
                        // Outside album mode the whole list is loaded, with both flags true.
                        activity2.loadAlbums(true, true);
                    }
                    else {
                        final AlbumInfo selectedAlbum = activity2.selectedAlbum;
                        if (selectedAlbum != null) {
                            activity2.pendingRefresh = false;
                            activity2.loadAlbum(selectedAlbum, true);
                            // The generation is read after loadAlbum returns, so the background
                            // task carries the value as it stands after that call.
                            final int loadGeneration = activity2.loadGeneration;
                            activity2.pendingRefresh = false;
                            ThreadPools.executeNamed("album_import_load", new androidx.core.content.res.a_2(activity2, loadGeneration, 8));
                        }
                        else {
                            activity2.pendingRefresh = false;
                            // Album mode with no album selected falls back to loading the list,
                            // with both flags false.
                            activity2.loadAlbums(false, false);
                        }
                    }
                }
                return;
            }
            case 1: {
                activity.updateFastScrollPosition();
                return;
            }
            default: {
                final LQAlbumListActivity activity3 = activity;
                activity3.fastScrolling = false;
                activity3.updateFastScrollIndicator();
                return;
            }
        }
    }
}
