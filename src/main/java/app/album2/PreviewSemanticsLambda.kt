/*
 * Serves as one single-argument function for two roles. Kind 0 sets the back button's content
 * description. Any other kind checks whether a PelneRexIdentity appears among the recorded collage
 * entries. The identity set is built once from PolaroidRecordStore, cached in
 * AssetCacheStore.recordedNames, and read under AssetCacheStore.lock.
 */
package app.album2

import ai.ellalin.lumaq.R
import app.album.CameraUtils
import android.content.Context
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.filter.PolaroidRecordStore
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.AssetCacheStore
import java.util.LinkedHashSet

class PreviewSemanticsLambda(
    val context: Context,
    val kind: Int
) : Function1<Any?, Any> {

    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                p1 as SemanticsPropertyReceiver
                p1.contentDescription = context.getString(R.string.album_import_preview_back)
                return Unit
            }
            else -> {
                p1 as PelneRexIdentity
                // Building the set and looking up the identity happen under one lock, so callers
                // at the same time build the cache at most once and never read a half-filled set.
                return synchronized(AssetCacheStore.lock) {
                    val records = AssetCacheStore.recordedNames ?: run {
                        // The LinkedHashSet drops duplicate identities and keeps the order of the
                        // entries.
                        val names = LinkedHashSet<PelneRexIdentity>()
                        for (record in PolaroidRecordStore(context).listCollageEntries()) {
                            names.add(CameraUtils.toIdentity(record))
                        }
                        AssetCacheStore.recordedNames = names
                        names
                    }
                    // The answer is a Boolean, returned as Any.
                    records.contains(p1)
                }
            }
        }
    }
}
