/*
 * Immutable leave event: identifier, duration in milliseconds, destination module and page, back
 * flag.
 */
package analytics

import app.analytics.EventIdentifier

data class Leave(val trackInfo: EventIdentifier, val durationMs: Long, val toModule: String, val toPage: String, val isBack: Boolean)
