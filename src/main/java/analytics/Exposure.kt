/*
 * Immutable exposure event: an event identifier plus a foreground-return flag.
 */
package analytics

import app.analytics.EventIdentifier

data class Exposure(val trackInfo: EventIdentifier, val isForegroundReturn: Boolean)
