package app.relight

/**
 * 遅延リフレッシュの結果 (タスク ID と envelope の組)。
 */
data class DeferredRefreshResult(val taskId: String, val envelope: RelightModelEnvelope)
