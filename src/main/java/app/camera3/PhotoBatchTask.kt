/*
 * Holds two Runnables. PhotoBatchTask runs once per finished save in a batch, and all runs share
 * one countdown counter; only the run that takes the counter to zero reports the outcome and, if
 * anything saved, posts a CameraTask to the UI thread. ModeScrollTask centres one item of the mode
 * strip and moves the selection border. It does this only while the sheet controller still owns
 * the same scroll view, border and mode and is showing.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import android.widget.HorizontalScrollView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera.CameraTask
import app.camera.overlay.ModeSelectionBorder
import app.camera6.CameraModeListLayoutMetrics
import app.camera6.CameraModeRuntimeState
import app.camera6.CameraModeSheetController
import app.camera6.ScrollPhase
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.ranges.coerceAtLeast

/**
 * 批量保存的收尾任务：最后一个保存完成时上报结果并通知界面。
 */
class PhotoBatchTask(
    private val activity: CameraCaptureActivity,
    private val counter: AtomicInteger,
    private val successCount: AtomicInteger,
    private val items: java.util.ArrayList<*>,
    private val filter: CameraModeRuntimeState?,
    private val name: java.util.concurrent.atomic.AtomicReference<Any?>,
    private val position: Int,
) : Runnable {

    /**
     * The item count and output name are read before the decrement. Every earlier run stops at the
     * counter check, so the report and UI post happen once per batch.
     */
    override fun run() {
        val total = items.size
        val outputName = name.get() as String?
        if (counter.decrementAndGet() != 0) return
        val saved = successCount.get()
        // Success means every item saved. For example, with 3 items: 3 saved gives success with no
        // error code, 2 gives fail with partial_import, and 0 gives fail with all_failed.
        val isSuccess = saved == total
        AnalyticsTracker.trackWithProperties(
            AnalyticsEvent.PHOTO_SAVE_RESULT,
            AnalyticsTracker.buildProperties(
                "photo_count", saved,
                "filter_id", filter?.definition?.id,
                "filter_name", filter?.definition?.name,
                "result", if (isSuccess) "success" else "fail",
                "error_code", if (!isSuccess) (if (saved == 0) "all_failed" else "partial_import") else null
            )
        )
        // When nothing saved, only the analytics event is sent and the UI gets no callback.
        if (saved > 0) {
            val successRunnable = CameraTask(activity, position, isSuccess, total, outputName)
            activity.runOnUiThread(successRunnable)
        }
    }
}

/**
 * 把模式条滚动到指定位置，并同步选中边框。
 */
class ModeScrollTask(
    private val scrollView: HorizontalScrollView,
    private val controller: CameraModeSheetController,
    private val border: ModeSelectionBorder,
    private val modeKey: String,
    private val index: Int,
    private val metrics: CameraModeListLayoutMetrics,
    private val phase: ScrollPhase,
) : Runnable {

    /**
     * Identity checks on the view and border drop scrolls queued for a strip that has since been
     * replaced or hidden.
     */
    override fun run() {
        // 只有面板仍显示同一模式条、同一边框和同一模式时才滚动
        if (scrollView === controller.scrollView &&
            border === controller.selectionBorder &&
            controller.currentMode == modeKey &&
            controller.isShowing()
        ) {
            // 让该位置的条目居中
            val target = metrics.itemWidthPx / 2 + metrics.itemStridePx * index - scrollView.width / 2 + metrics.horizontalPaddingPx
            // Target example: item width 100, stride 120, index 2, view width 400, padding 16
            // gives 50 + 240 - 200 + 16 = 106; a negative target is clamped to 0. Phases with
            // ordinal 0 and 1 do nothing, 2 jumps and snaps the border, and 3 scrolls smoothly and
            // animates the border.
            when (phase.ordinal) {
                0, 1 -> {}
                2 -> {
                    scrollView.scrollTo(target.coerceAtLeast(0), 0)
                    border.stopAnimation()
                    border.snapTo((border.metrics as CameraModeListLayoutMetrics).itemOffsetPx(index))
                }
                3 -> {
                    scrollView.smoothScrollTo(target.coerceAtLeast(0), 0)
                    border.animateTo(index)
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
