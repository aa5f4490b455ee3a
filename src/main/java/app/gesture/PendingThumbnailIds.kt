package app.gesture

import java.util.Collections

/** Ids of filter thumbnails still waiting to be drawn; the editor's adapter refreshes as they land. */
object PendingThumbnailIds : MutableSet<Long> by Collections.synchronizedSet(HashSet())
