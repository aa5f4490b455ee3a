/*
 * Stores the update check's records as JSON strings in the "app_update" preferences and throws
 * when a commit fails. write picks the key from the record's type. Null and AppUpdateForceRecord
 * both go to "force_reminder", and any other record goes to "last_reminder". A forced offer keeps
 * its version key beside the response body that responseJson rebuilds, under "data".
 */
package versioncheck

import ai.ellalin.network.camera.CameraAppVersionOffer
import app.prefs.SharedPrefsCache
import app.update.AppUpdateForceRecord
import app.update.UpdateReminderRecord
import com.google.gson.JsonObject

/**
 * The update check's records in the "app_update" preferences. A forced offer is written in the
 * version-check response form, so the response parser reads it back; null clears it.
 */
class VersionOfferStore {
    fun write(record: Any?) {
        val written = when (record) {
            null -> SharedPrefsCache.putStringAndCommit("app_update", "force_reminder", "")
            is AppUpdateForceRecord -> SharedPrefsCache.putStringAndCommit(
                "app_update", "force_reminder",
                JsonObject().apply {
                    addProperty("installationIdentifier", record.versionKey)
                    add("data", responseJson(record.offer))
                }.toString(),
            )
            else -> {
                // A record that is neither null nor AppUpdateForceRecord must be an
                // UpdateReminderRecord. Any other type throws ClassCastException here, before
                // anything is written.
                val reminder = record as UpdateReminderRecord
                SharedPrefsCache.putStringAndCommit(
                    "app_update", "last_reminder",
                    JsonObject().apply {
                        addProperty("targetIdentifier", reminder.targetIdentifier)
                        // The record's snoozedAt value is stored under the key shownAt.
                        addProperty("shownAt", reminder.snoozedAt)
                    }.toString(),
                )
            }
        }
        // The result of putStringAndCommit is checked for every branch, so a failed commit throws
        // IllegalStateException with the message storage_write_failed.
        check(written) { "storage_write_failed" }
    }

    companion object {
        /** Runs a reader of the stored records (StartupTask(0), DeferredValueSupplier(29)). */
        @JvmStatic
        fun read(reader: () -> Any?): Any? = reader()

        /**
         * Builds a schemaVersion 1 body whose reason is always update_available. The offer's
         * version, texts and store link fill "latest", and its reminder interval goes under
         * "policy".
         */
        fun responseJson(offer: CameraAppVersionOffer): JsonObject = JsonObject().apply {
            addProperty("schemaVersion", 1)
            addProperty("action", offer.action)
            addProperty("reason", "update_available")
            add("latest", JsonObject().apply {
                addProperty("appVersion", offer.appVersion)
                addProperty("title", offer.title)
                addProperty("releaseNotes", offer.releaseNotes)
                addProperty("storeUrl", offer.storeUrl)
            })
            add("policy", JsonObject().apply { addProperty("remindLaterHours", offer.remindLaterHours) })
        }
    }
}
