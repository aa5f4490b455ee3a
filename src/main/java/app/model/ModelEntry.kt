package app.model

import app.analytics.EventIdentifier

/**
 * A campaign page entry: name is the campaign id, contentUrl the page, items the fallback URL,
 * version the TTL in seconds and extra the tracking info.
 */
class ModelEntry(
    @JvmField val name: String,
    @JvmField val contentUrl: String,
    @JvmField val items: String?,
    @JvmField val version: Int,
    @JvmField val extra: EventIdentifier?,
)
