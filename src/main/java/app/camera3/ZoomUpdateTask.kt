/*
 * Reacts to a camera zoom change: the three-argument constructor makes a task that only applies
 * the zoom to the controller when `back` is false, while the four-argument one makes a task that
 * refreshes the zoom UI. That refresh drops callbacks whose facing no longer matches, stores the
 * zoom, and updates the mode's extra exposure EV. For the back camera it then builds at most four
 * zoom presets from focal-length records, the zoom range and logical focal ratios; the front
 * camera gets none. The presets are wrapped as ScaleLabel items, stored on the activity, and
 * passed to applyZoomOptions.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import android.os.Build
import app.camera.FocalLengthRecord
import app.camera.FocalLengthTable
import app.camera.KeyedComparator
import app.camera6.CameraModeSupport
import app.util.Logger
import camera.CameraLensCatalog
import camera.FocalMode
import camera.LensProfile
import camera.ZoomPreset
import java.util.Locale

/**
 * `kind` picks the branch of run(): 0 rebuilds exposure and presets, any other value only sets
 * zoom. It can be set only through the two secondary constructors.
 */
class ZoomUpdateTask private constructor(
    val kind: Int,
    val activity: CameraCaptureActivity,
    val back: Boolean,
    val zoom: Float
) : Runnable {
    constructor(activity: CameraCaptureActivity, back: Boolean, zoom: Float) : this(
        1,
        activity,
        back,
        zoom
    )

    // The last argument is accepted but not stored.
    constructor(activity: CameraCaptureActivity, back: Boolean, zoom: Float, unused: Float) : this(
        0,
        activity,
        back,
        zoom
    )

    override fun run() {
        when (kind) {
            0 -> {
                val cameraController = activity.cameraController
                // The callback is dropped when there is no controller, or when its `back` flag
                // differs from the controller's `isBack`. A zoom from a camera that has since
                // been switched away then never touches current state.
                if (cameraController == null || back != cameraController.isBack) {
                    Logger.info(
                        "CameraCaptureActivity",
                        "onZoomChanged: ignore stale facing callback; callbackBack=" + back
                    )
                    return
                }
                activity.zoomLevel = zoom
                val modeState = activity.modeState
                if (modeState != null) {
                    val definition = modeState.definition
                    if (definition != null) {
                        val modeId = definition.id
                        val adjustment: Float =
                            CameraModeSupport.computeVendorAdjustment(modeId, zoom, back)
                        // Float.compare makes a move between 0.0 and -0.0 count as a change, and
                        // treats NaN as equal to NaN; an equal value skips both the log and the
                        // preview update.
                        val compare = java.lang.Float.compare(
                            adjustment,
                            activity.deviceExposureAdditionalEv
                        )
                        if (compare != 0) {
                            val oldEv = activity.deviceExposureAdditionalEv
                            activity.deviceExposureAdditionalEv = adjustment
                            Logger.info(
                                "CameraCaptureActivity",
                                StringBuilder().append("refreshModeDeviceExposureAdditionalEv: mode=")
                                    .append(modeId).append(", back=").append(back)
                                    .append(", zoom=").append(zoom)
                                    .append(", previous=").append(oldEv)
                                    .append(", current=").append(adjustment).toString()
                            )
                            // The new EV is always stored. Only pushing it into the preview
                            // request waits on isReadyToCapture().
                            if (cameraController.isReadyToCapture()) {
                                activity.applyPreviewRequest(activity.previewRequest)
                            }
                        }
                    }
                }
                if (!cameraController.isFrontFacing) {
                    activity.frontZoom = zoom
                }
                val list = ArrayList<ScaleLabel?>()
                val info = cameraController.zoomState.lensInfo
                val lowerZoom: Float? = if (info != null) info.zoomRange?.lower else null
                // A missing, non-finite or non-positive lower bound becomes 1.0; for example, a
                // range starting at 0.5 gives minZoom 0.5, while one starting at 0 gives 1.0.
                val minZoom =
                    if (lowerZoom == null || !lowerZoom.isFinite() || lowerZoom <= 0.0f) 1.0f else lowerZoom
                var focalTable: FocalLengthTable? = null
                val lensProfile: LensProfile
                if (cameraController.isBack) {
                    // Records come from the lens info's table when there is one, else from the
                    // controller's back cameras; with neither, the record list below is empty.
                    focalTable =
                        if (info != null) info.focalTable else cameraController.backCameras
                    val digitalZoom = if (info != null) info.digitalZoom else 1.0f
                    val maxZoomRatio = cameraController.getMaxZoomRatio()
                    val hasZoomAdjustment = cameraController.hasZoomAdjustment()
                    val logicalRatios =
                        if (info != null) info.logicalFocalRatios.copyOf() else floatArrayOf()
                    val brand = Build.BRAND ?: ""
                    var model = Build.MODEL ?: ""
                    val deviceName = Build.DEVICE ?: ""
                    val deviceCodename = deviceName.lowercase(Locale.US)
                    if (model.isBlank()) {
                        // A blank model is replaced by the brand and the lowercased device name;
                        // trim drops the space when the brand is empty.
                        model = "$brand $deviceCodename".trim()
                    }
                    val presets = ArrayList<ZoomPreset>()
                    val records: List<FocalLengthRecord> =
                        (if (focalTable != null) focalTable.records else null) ?: emptyList()
                    val usableRecords = ArrayList<FocalLengthRecord>()
                    for (record in records) {
                        val focal = record.equivFocal
                        if (focal.isFinite() && focal > 0.0f) {
                            usableRecords.add(record)
                        }
                    }
                    // The record closest to a 26 mm equivalent is taken as the main wide lens.
                    val wideRecord = usableRecords.minByOrNull { Math.abs((it.equivFocal - 26.0f)) }
                    // Without a wide record, the table's anchor focal becomes the base and the
                    // equivalent focal defaults to 26. A null or non-positive base skips the whole
                    // per-record loop below.
                    val wideBase: Float? =
                        if (wideRecord != null) wideRecord.baseFocal else focalTable?.anchorFocal
                    val wideEquivFocal = wideRecord?.equivFocal
                        ?.takeIf { it.isFinite() && it > 0.0f } ?: 26.0f
                    val wideKey =
                        wideRecord?.let { CameraLensCatalog.presetKey(it) } ?: "WIDE"
                    // The near tele is the usable record with the smallest ratio above 1.08 to the
                    // wide focal; for example, with a 26 mm wide lens, records at 52 and 77 mm
                    // give 2.0 and about 2.96, so 52 mm is chosen.
                    val nearTele =
                        if (!wideEquivFocal.isFinite() || wideEquivFocal <= 0.0f) null else usableRecords
                            .filter { record: FocalLengthRecord -> (record.equivFocal / wideEquivFocal) > 1.08f }
                            .minByOrNull { record: FocalLengthRecord ->
                                record.equivFocal / wideEquivFocal
                            }
                    var nearTeleZoomRatio: Float? = null
                    if (wideBase != null && wideBase.isFinite() && wideBase > 0.0f) {
                        // The records are visited in KeyedComparator(10) order, which fixes the
                        // order of the addPreset calls.
                        for (record in records.sortedWith(
                            KeyedComparator(
                                10
                            )
                        )) {
                            val equivFocal = record.equivFocal
                            if (equivFocal.isFinite() && equivFocal > 0.0f) {
                                // Ratios within 8% of the wide lens count as wide; with 26 mm
                                // wide, a 13 mm record gives 0.5 (ultra wide) and a 77 mm record
                                // gives about 2.96 (telephoto).
                                val zoomRatio = equivFocal / wideEquivFocal
                                val inferredMode: FocalMode =
                                    if (zoomRatio < 0.92f) FocalMode.ULTRA_WIDE else if (zoomRatio > 1.08f) FocalMode.TELEPHOTO else FocalMode.WIDE
                                if (inferredMode != FocalMode.ULTRA_WIDE && zoomRatio < 0.45f) continue
                                // Lenses wider than the main one are already reachable through the minimum zoom.
                                val coveredByMinZoom =
                                    hasZoomAdjustment && minZoom.isFinite() && minZoom < 0.92f && zoomRatio < 0.92f
                                if (coveredByMinZoom) continue
                                // Without zoom adjustment, an ultra-wide lens is shown as 0.6.
                                // With it, a ratio inside the zoom range ±0.08 snaps to the
                                // nearest catalog preset, then to the preset nearest focal/26, and
                                // keeps the raw ratio if neither snaps.
                                var relativeZoom: Float = zoomRatio
                                if (!hasZoomAdjustment && inferredMode == FocalMode.ULTRA_WIDE) {
                                    relativeZoom = 0.6f
                                } else if (hasZoomAdjustment && zoomRatio >= minZoom - 0.08f && zoomRatio <= maxZoomRatio + 0.08f) {
                                    val nearestPreset = CameraLensCatalog.nearestPreset(zoomRatio)
                                    relativeZoom =
                                        nearestPreset ?: ((CameraLensCatalog.nearestPreset(equivFocal / 26.0f)
                                            ?: zoomRatio))
                                }
                                // The near tele's shown ratio is kept to size the crop preset
                                // later.
                                if (record == nearTele) {
                                    nearTeleZoomRatio = relativeZoom
                                }
                                CameraLensCatalog.addPreset(
                                    presets,
                                    relativeZoom,
                                    CameraLensCatalog.roundFactor(equivFocal),
                                    inferredMode,
                                    CameraLensCatalog.presetKey(record)
                                )
                            }
                        }
                    }
                    // A minimum zoom between 0.45 and 0.92 adds an ultra-wide preset at minZoom,
                    // or at 0.6 when there is no zoom adjustment, minZoom ≤ 0.68 and max ≥ 0.52;
                    // for example, min 0.5, no adjustment and max 10 give 0.6 at 26 × 0.6 ≈ 15.6
                    // mm before rounding.
                    if (minZoom.isFinite() && minZoom >= 0.45f && minZoom < 0.92f) {
                        val ultraZoomRatio =
                            if (hasZoomAdjustment || !(minZoom <= 0.68f) || !(maxZoomRatio >= 0.52000004f)) minZoom else 0.6f
                        CameraLensCatalog.addPreset(
                            presets,
                            ultraZoomRatio,
                            CameraLensCatalog.roundFactor(wideEquivFocal * ultraZoomRatio),
                            FocalMode.ULTRA_WIDE,
                            "ULTRA_WIDE"
                        )
                    }
                    // The wide preset at 1.0 is always offered, keyed by the wide record's preset
                    // key or WIDE.
                    CameraLensCatalog.addPreset(
                        presets,
                        1.0f,
                        CameraLensCatalog.roundFactor(wideEquivFocal),
                        FocalMode.WIDE,
                        wideKey
                    )
                    // Logical ratios are used only when there are at least two; each must snap to
                    // a catalog preset inside the zoom range ±0.08, and only a true result from
                    // addPreset is logged.
                    if (logicalRatios.size > 1 && minZoom.isFinite() && maxZoomRatio.isFinite()) {
                        for (logicalRatio in logicalRatios) {
                            val snappedRatio = CameraLensCatalog.nearestPreset(logicalRatio)
                                ?: continue
                            if (snappedRatio < minZoom - 0.08f || snappedRatio > maxZoomRatio + 0.08f) continue
                            if (CameraLensCatalog.addPreset(
                                    presets,
                                    snappedRatio,
                                    CameraLensCatalog.roundFactor(wideEquivFocal * snappedRatio),
                                    FocalMode.LOGICAL_FOCAL_GUESS,
                                    "LOGICAL_FOCAL_$snappedRatio"
                                )
                            ) {
                                Logger.info(
                                    "AndroidCameraLensCatalog",
                                    "ZOOM_INFER logicalFocal ratio=" + logicalRatio + "; snapped=" + snappedRatio
                                )
                            }
                        }
                    }
                    // With few presets, offer a crop preset from the wide lens.
                    if (presets.size < 4) {
                        // A near-tele ratio of 3 or more is dropped, so the crop target is double
                        // a close tele's ratio and otherwise 2.0; a tele at 2.0 gives a 4.0 crop,
                        // one at 3.0 gives 2.0.
                        if (nearTeleZoomRatio == null || !(nearTeleZoomRatio < 3.0f)) {
                            nearTeleZoomRatio = null
                        }
                        val desiredCropZoom = (if (nearTeleZoomRatio != null) nearTeleZoomRatio * 2.0f else 2.0f)
                        // The near tele limits the crop only without zoom adjustment: the
                        // available digital reach becomes its maxDigitalZoom over baseFocal, and
                        // the needed reach is the crop target over the tele's factor, for example
                        // 4.0 / 2.0 = 2.0.
                        val projectedNearTele =
                            if (nearTele != null && nearTeleZoomRatio != null && !hasZoomAdjustment) nearTele else null
                        val nearTeleFactor =
                            (if (projectedNearTele == null || !projectedNearTele.equivFocal.isFinite() || !wideEquivFocal.isFinite() || wideEquivFocal <= 0.0f) null else projectedNearTele.equivFocal / wideEquivFocal)
                                ?.takeIf { it.isFinite() && it > 0.0f }
                        var cropDigitalZoom = digitalZoom
                        if (projectedNearTele != null && projectedNearTele.baseFocal.isFinite() && projectedNearTele.baseFocal > 0.0f) {
                            val recordDigitalZoom =
                                projectedNearTele.maxDigitalZoom / projectedNearTele.baseFocal
                            if (recordDigitalZoom.isFinite() && recordDigitalZoom > 0.0f) {
                                cropDigitalZoom = recordDigitalZoom
                            }
                        }
                        val helperBestZoomRatio =
                            if (nearTeleFactor != null) desiredCropZoom / nearTeleFactor else desiredCropZoom
                        // The crop needs a max zoom of at least the target minus 0.08, and either
                        // a kept near tele or a digital reach of at least the needed reach minus
                        // 0.08; the inner test repeats the reach check when the tele limits it.
                        if (maxZoomRatio.isFinite() && !(maxZoomRatio < desiredCropZoom - 0.08f) && (nearTeleZoomRatio != null || cropDigitalZoom.isFinite() && !(cropDigitalZoom < helperBestZoomRatio - 0.08f))) {
                            if (projectedNearTele == null || cropDigitalZoom.isFinite() && helperBestZoomRatio.isFinite() && !(cropDigitalZoom < helperBestZoomRatio - 0.08f)) {
                                val cropZoom = desiredCropZoom
                                // The crop preset uses the near tele's key when that tele was
                                // kept, else the wide key.
                                CameraLensCatalog.addPreset(
                                    presets,
                                    cropZoom,
                                    CameraLensCatalog.roundFactor(wideEquivFocal * cropZoom),
                                    FocalMode.CROP_FROM_WIDE,
                                    if (nearTeleZoomRatio != null && nearTele != null) CameraLensCatalog.presetKey(
                                        nearTele
                                    ) else wideKey
                                )
                            }
                        }
                    }
                    // The presets are sorted by KeyedComparator(11) and cut to four; an empty
                    // result falls back to a single 1.0 WIDE preset at 26 mm.
                    var items: List<ZoomPreset> = presets.sortedWith(
                        KeyedComparator(11)
                    ).take(4)
                    if (items.isEmpty()) {
                        items = listOf(
                            ZoomPreset(
                                1.0f,
                                26,
                                FocalMode.WIDE,
                                "WIDE"
                            )
                        )
                    }
                    Logger.info(
                        "AndroidCameraLensCatalog",
                        "ZOOM_INFER profile logical=" + hasZoomAdjustment + "; minZoom=" + minZoom + "; digital=" + digitalZoom + "; maxZoom=" + maxZoomRatio + "; wideRecord=" + wideRecord + "; anchor=" + wideBase + "; logicalFocalRatios=" + logicalRatios.contentToString() + "; presets=" + items
                    )
                    lensProfile = LensProfile(model, items)
                } else {
                    val maxZoomRatio = cameraController.getMaxZoomRatio()
                    val hasZoomAdjustment = cameraController.hasZoomAdjustment()
                    val logicalRatios =
                        if (info != null) info.logicalFocalRatios.copyOf() else floatArrayOf()
                    val brand = Build.BRAND ?: ""
                    val model = Build.MODEL ?: ""
                    val deviceName = Build.DEVICE ?: ""
                    val deviceCodename = deviceName.lowercase(Locale.US)
                    var label: String
                    if (model.isBlank()) {
                        label = "$brand $deviceCodename".trim()
                    } else label = model
                    lensProfile = LensProfile(label, emptyList<ZoomPreset>())
                }
                Logger.info(
                    "CameraCaptureActivity",
                    "ZOOM_INFER uiPresets back=" + cameraController.isBack + "; logical=" + cameraController.hasZoomAdjustment() + "; min=" + minZoom + "; digital=" + (if (info != null) info.digitalZoom else 1.0f) + "; max=" + cameraController.getMaxZoomRatio() + "; items=" + lensProfile.items
                )
                // Each preset becomes one ScaleLabel in the same order; the list is stored on the
                // activity before applyZoomOptions gets it with the new zoom.
                for (presetItem in lensProfile.items) {
                    list.add(ScaleLabel(presetItem))
                }
                activity.zoomPresetItems = list
                activity.applyZoomOptions(zoom, list)
            }

            else -> if (!back) {
                // `!!` throws when there is no controller.
                activity.cameraController!!.setZoom(zoom)
            }
        }
    }
}
