package app.relight

import java.io.IOException

/**
 * 失敗理由 [FailureReason] を保持する IOException。メッセージは理由の名前になる。
 */
internal class RelightException(
    val reason: FailureReason,
    cause: Exception,
) : IOException(reason.name, cause)
