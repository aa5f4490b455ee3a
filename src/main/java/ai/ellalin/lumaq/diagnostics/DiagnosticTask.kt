/*
 * Runs one of four deferred jobs chosen by kind, with target and arg cast to the types that job
 * needs. Kind 0 reads the state file left by the previous process, reports how that process ended,
 * and then records the current session. Kind 1 handles a JPEG wait timeout. Kind 2 reports a LUT
 * load timeout to the capture activity. Any other kind applies a three-colour palette to a star
 * collage and posts the result to the main thread. A target or arg of the wrong type makes run
 * throw ClassCastException.
 */
package ai.ellalin.lumaq.diagnostics

import ai.ellalin.lumaq.CameraCaptureActivity

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.os.Build

import app.camera.CameraController
import app.camera.RawJpegCaptureCoordinator

import app.camera3.DeferredTask

import app.camera4.PreviewLutRequestKey
import app.camera4.StarCollageController

import app.palette.ColorMatchType
import app.palette.PaletteExtractor
import app.palette.PostcardPaletteController
import app.palette.PostcardPaletteState

import app.onboarding.EventAttributeSupplier

import diagnostics.Tracer

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.json.JSONObject

class DiagnosticTask(
    val target: Any?,
    val startTime: Long,
    val arg: Any?,
    val sessionId: Int,
    val kind: Int,
) : Runnable {

    /**
     * Builds the kind 2 job: the LUT request becomes arg.
     */
    constructor(
        activity: CameraCaptureActivity,
        startTime: Long,
        sessionId: Int,
        request: PreviewLutRequestKey,
    ) : this(activity, startTime, request, sessionId, TWO)

    /**
     * Builds the kind 0 job. sessionId comes before startTime here, unlike in the primary
     * constructor.
     */
    constructor(
        context: Context,
        messenger: BinaryMessenger,
        sessionId: Int,
        startTime: Long,
    ) : this(context, startTime, messenger, sessionId, ZERO)

    override fun run() {
        when (kind) {
            ZERO -> {
                val target = target as Context
                val messenger = arg as BinaryMessenger
                val stateFile = messenger.file as File
                // State left behind by the previous process; null when missing or unreadable.
                val snapshot =
                    runCatching {
                        // Anything that is not a regular file, or is larger than 4096 bytes, gives
                        // no snapshot. A read or JSON failure also gives no snapshot, through
                        // getOrNull.
                        if (!stateFile.isFile || stateFile.length() > 4096L) return@runCatching null
                        val payload = String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8).trim()
                        // A payload that is just a known state word gets pid 0 and start time 0.
                        // Only the foreground check at the end can use that snapshot.
                        if (BinaryMessenger.isKnownState(payload)) {
                            SnapshotFile(payload, 0, 0L)
                        } else {
                            val json = JSONObject(payload)
                            val version = json.optInt("schema_version", 0)
                            // Only schema_version 1 is accepted. A missing field reads as 0 and is
                            // rejected.
                            if (version != 1) return@runCatching null
                            val state = json.optString("state", "")
                            val pid = json.optInt("pid", 0)
                            val startedAtEpochMs = json.optLong("started_at_epoch_ms", 0L)
                            if (BinaryMessenger.isKnownState(state) && pid > 0 && startedAtEpochMs > 0L) {
                                SnapshotFile(state, pid, startedAtEpochMs)
                            } else {
                                null
                            }
                        }
                    }.getOrNull()
                if (snapshot != null) {
                    // The third SnapshotFile argument holds the start time and the second holds
                    // the pid.
                    val startedAtEpochMs = snapshot.sizeBytes
                    val eventPid = snapshot.eventCount
                    var detectedExitEvent = false
                    // ApplicationExitInfo requires API 30 (R). A valid pid and start time are also
                    // needed to match an exit record.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && eventPid > 0 && startedAtEpochMs > 0L) {
                        // Any failure while looking up exit reasons is swallowed.
                        // detectedExitEvent then stays false unless a record was already matched.
                        try {
                            val activityManager = target.getSystemService(ActivityManager::class.java)
                            if (activityManager != null) {
                                // The first exit record of that process decides; later ones are ignored.
                                for (entry in InsetsAnimationHelper.getHistoricalExitReasons(
                                    activityManager,
                                    target.packageName,
                                    eventPid,
                                )) {
                                    val info = entry as ApplicationExitInfo
                                    // Skips records for another pid and records older than the
                                    // snapshot's start time, such as an earlier process that
                                    // reused the same pid.
                                    if (info.pid != eventPid || info.timestamp < startedAtEpochMs) {
                                        continue
                                    }
                                    val source =
                                        when (info.reason) {
                                            ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
                                            ApplicationExitInfo.REASON_CRASH -> "java_crash"
                                            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
                                            ApplicationExitInfo.REASON_ANR -> "anr"
                                            else -> null
                                        }
                                    if (source != null) {
                                        Tracer.record(
                                            DiagnosticsRegistry.CONFIRMED_EXIT_EVENT,
                                            EventAttributesSupplier(source, 0),
                                        )
                                    }
                                    // A matching record counts as detected even when its reason is
                                    // not one of the four mapped ones. In that case no event is
                                    // recorded, but the unclean-exit fallback is also suppressed.
                                    detectedExitEvent = true
                                    break
                                }
                            }
                        } catch (e: Throwable) {
                        }
                    }
                    // With no matching exit record, a previous state of "foreground" is reported
                    // as an unclean exit.
                    if (!detectedExitEvent && "foreground" == snapshot.file) {
                        Tracer.record(
                            DiagnosticsRegistry.UNCLEAN_EXIT_EVENT,
                            EventAttributeSupplier(4),
                        )
                    }
                }
                // Runs only after the previous snapshot has been read. It records the current
                // session as foreground, with this task's startTime.
                messenger.recordState(sessionId, "foreground", startTime)
            }
            ONE -> {
                val target = target as RawJpegCaptureCoordinator
                val arg = arg as CameraCaptureSession
                // A null result means there is no timeout to handle, and nothing else happens.
                val timeoutError = target.createJpegTimeoutError(startTime, "timeout")
                if (timeoutError != null) {
                    // Pending still captures are aborted before the repeating preview resumes on
                    // the same session. Only then is the timeout logged.
                    CameraController.abortStillCaptures(arg, target.metadata, "jpeg_timeout")
                    target.controller.resumeRepeatingPreview(
                        arg,
                        sessionId,
                        "jpeg timeout",
                        target,
                        target.getCaptureStage(),
                    )
                    target.logJpegWaitTimeout(timeoutError)
                }
            }
            // The failure reason includes the request's resource id: resourceId 7 gives
            // "lut_load_failed:7".
            TWO -> (target as CameraCaptureActivity).handleLutLoadTimeout(
                sessionId,
                "lut_load_failed:" + (arg as PreviewLutRequestKey).resourceId,
                startTime,
            )
            else -> {
                val target = target as StarCollageController
                @Suppress("UNCHECKED_CAST")
                val arg = arg as List<Int>
                // startTime acts as a generation here. A task from an older generation does
                // nothing.
                if (!target.isCurrent(startTime)) return
                val settings = target.settings
                if (!settings.callbackInvoked) {
                    settings.callbackInvoked = true
                    settings.target = PostcardPaletteController.defaultState()
                }
                // Requires exactly three distinct palette colours. For example, [3, 5, 9] passes,
                // while [3, 3, 9] throws IllegalArgumentException.
                require(arg.size == 3 && arg.distinct().size == 3 && arg.all { it in PaletteExtractor.PALETTE })
                // sessionId carries the chosen colour and must be one of the three. With [3, 5,
                // 9], sessionId 5 passes and 4 throws.
                require(sessionId in arg)
                if (settings.callbackInvoked) {
                    settings.target =
                        PostcardPaletteState(
                            arg.toList(),
                            sessionId,
                            true,
                            ColorMatchType.MANUAL,
                        )
                }
                val state = settings.target as PostcardPaletteState
                // lastSample is written only under the controller's lock, and only while the
                // controller is active and still on this generation.
                synchronized(target.lock) {
                    if (target.active && target.generation == startTime) {
                        target.lastSample = state
                    }
                }
                // The state is posted to the main thread even when lastSample was not updated.
                target.mainHandler.post(DeferredTask(target, state, startTime, null, null))
            }
        }
    }

    private companion object {
        const val ZERO: Int = 0
        const val ONE: Int = 1
        const val TWO: Int = 2
    }
}
