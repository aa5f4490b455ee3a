/*
 * When run, passes one record to each listener in SessionUtil.listeners, so it can be handed to
 * any thread or executor.
 */
package app.filter

class RecordDispatcher(
    private val record: PolaroidRecord,
    private val kind: Int
) : Runnable {
    override fun run() {
        for (listener in SessionUtil.listeners) {
            when (kind) {
                0 -> listener.onRecordUpdated(record)
                else -> listener.onRecordUpdated(record)
            }
        }
    }
}
