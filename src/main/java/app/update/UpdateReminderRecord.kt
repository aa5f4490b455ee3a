package app.update

/** "Remind me later" for one offered version, at snoozedAt on the update check's clock. Stored under "last_reminder". */
class UpdateReminderRecord(val targetIdentifier: String, val snoozedAt: Long)
