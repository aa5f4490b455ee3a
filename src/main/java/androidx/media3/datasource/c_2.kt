/*
 * Runs one of several background jobs chosen by a, with b as the source object and c as its
 * argument, and returns the result from call(). Types 2 and 3 encode a Bitmap and return the bytes
 * together with the time taken. Types 4 and 5, and any other value, send an account request
 * through the apiClient of the AccountAuthService and return the typed response.
 */
package androidx.media3.datasource

import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraAuthResponses
import ai.ellalin.network.camera.CameraFeedbackSubmissionRequest
import ai.ellalin.network.camera.CameraFeedbackSubmissionResponse
import ai.ellalin.network.camera.CameraSmsCodeRequest
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.media3.exoplayer.analytics.x_2
import app.album.CameraUtils
import app.camera3.FrameData
import app.camera3.ImageSaver
import app.metrics.PerformanceTracker
import app.relight.debug.AccountAuthService
import app.render.EncodedPreviewData
import app.util.Logger
import java.io.IOException
import java.util.concurrent.Callable

/**
 * 按 [a] 分派执行的 Callable：[b]、[c] 为对应任务的参数。
 */
class c_2(@JvmField val b: Any?, @JvmField val c: Any?, @JvmField val a: Int): Callable<Any?> {
    /**
     * The annotation makes Java callers of call() treat CameraApiException and IOException as
     * checked exceptions. Nothing here catches them.
     */
    @Throws(CameraApiException::class, IOException::class)
    override fun call(): Any? = when (a) {
        2 -> {
            val bitmap = b as Bitmap
            val shotId = c as x_2?

            // 编码 Bitmap 为 ByteArray
            val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            // The timed span covers both the encode and the optional callback below.
            val result = CameraUtils.encodeThumbnail(bitmap)
            if (shotId != null) {
                // A RuntimeException from the callback is logged and swallowed, so the encoded
                // result is still returned.
                try {
                    shotId.a(result)
                } catch (e: RuntimeException) {
                    Logger.log(
                        5,
                        "CameraModeFilterService",
                        "startThumbJpegEncode: thumbnail preview callback failed.",
                        e
                    )
                }
            }
            val cost = PerformanceTracker.elapsedMsSince(elapsedRealtimeNanos)

            // 返回
            EncodedPreviewData(result, cost)
        }

        3 -> {
            val originBitmap = b as Bitmap
            // c is used only as the mode text in the log line.
            val skipSaving = c as String

            // 压缩图像
            val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            val encodeData = ImageSaver.encodeJpeg95(originBitmap)

            // 计算压缩用时
            val elapsedRealtimeNanos2 = SystemClock.elapsedRealtimeNanos()
            // Nanoseconds are truncated to whole milliseconds, so 2,500,000 ns becomes 2 ms.
            val timeUsedToCompress = (elapsedRealtimeNanos2 - elapsedRealtimeNanos) / 1000000L
            Logger.info(
                "ImageSaver",
                "startOriginalJpegEncode: finished in ${timeUsedToCompress}ms, mode=$skipSaving"
            )
            FrameData(encodeData, timeUsedToCompress)
        }

        4 -> {
            val self = b as AccountAuthService
            self.apiClient.executeEnvelope(CameraApiEndpoints.feedback(c as CameraFeedbackSubmissionRequest), CameraFeedbackSubmissionResponse::class.java) as CameraFeedbackSubmissionResponse
        }

        5 -> {
            val self = b as AccountAuthService
            // c is the bearer token attached to the session request.
            self.apiClient.executeEnvelope(CameraApiEndpoints.withBearerToken(CameraApiEndpoints.session(), c as String), CameraAuthResponses.Session::class.java) as CameraAuthResponses.Session
        }

        else -> {
            // Every a other than 2 through 5 lands here, so c must be a CameraSmsCodeRequest.
            val self = b as AccountAuthService
            self.apiClient.executeEnvelope(CameraApiEndpoints.smsCode(c as CameraSmsCodeRequest), CameraAuthResponses.SmsCode::class.java) as CameraAuthResponses.SmsCode
        }
    }
}
