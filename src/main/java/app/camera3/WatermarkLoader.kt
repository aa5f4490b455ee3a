/*
 * Loads what the watermark editor needs for one record and hands it back to the activity. Mode 1
 * looks the record up in the activity's store and tries to decode a creative snapshot envelope,
 * falling back to the postcard JSON at the record's path. It then resolves the image file, its
 * bytes, a timestamp and possibly a bitmap, and passes everything in a PolaroidSaveTask to
 * ThreadPools.postToMain. Mode 0 only calls applyLoadedRecord with the id and empty data, and mode
 * 1 posts a mode-0 loader when loading throws.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidWatermarkEditActivity
import android.graphics.Bitmap
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope
import animal.collage.snapshot.CreativeSnapshotCodecRegistry
import app.capture.RetroSparkleSnapshot
import app.filter.PolaroidRecord
import app.imaging.ImageUtils
import app.postcard.CollageUtils
import app.postcard.PostcardConfig
import app.util.Logger
import app.util.ThreadPools
import java.io.File
import org.json.JSONObject

/** Mode 0 opens the editor without record data; mode 1 loads the record and posts the result to the main thread. */
class WatermarkLoader : Runnable {
    /**
     * Set by which constructor is used: (activity, recordId) gives 0 and (recordId, activity)
     * gives 1, so argument order alone decides the behavior.
     */
    val mode: Int
    val recordId: String?
    val activity: PolaroidWatermarkEditActivity

    constructor(
        activity: PolaroidWatermarkEditActivity,
        recordId: String?
    ) {
        mode = 0
        this.recordId = recordId
        this.activity = activity
    }

    constructor(
        recordId: String?,
        activity: PolaroidWatermarkEditActivity
    ) {
        mode = 1
        this.recordId = recordId
        this.activity = activity
    }

    override fun run() {
        when (mode) {
            0 -> {
                // Every payload is null, false or 0, so the editor receives only the id.
                activity.applyLoadedRecord(
                    recordId,
                    null as PolaroidRecord?,
                    null as File?,
                    null as Bitmap?,
                    null as RetroSparkleSnapshot?,
                    null as PostcardConfig?,
                    null as CreativeEffectSnapshotEnvelope?,
                    null as ByteArray?,
                    false,
                    0L
                )
            }
            else -> {
                var envelope: CreativeEffectSnapshotEnvelope? = null
                try {
                    // A null recordId or a missing record leaves record null, which makes every
                    // later record-derived value null, false or 0.
                    val record = recordId?.let { activity.recordStore.getRecord(it) }
                    if (record != null) {
                        val readRecordBytes = activity.recordStore.loadCreativeV2Json(record.id)
                        if (readRecordBytes != null) {
                            val registry =
                                ImageUtils.createPluginRegistry(activity.applicationContext).primary as CreativeSnapshotCodecRegistry
                            envelope = registry.decode(readRecordBytes)
                        }
                    }
                    val file = record?.photoDirectoryPath?.let { File(it).normalize() }
                    // Only a schema-2 postcard JSON becomes an envelope here, and only when the
                    // stored V2 data did not already decode.
                    if (envelope == null && file != null && file.isFile) {
                        val json = JSONObject(file.readText())
                        if (json.optString("effect_id") == "postcard" && json.optInt("schema_version") == 2) {
                            envelope = CollageUtils.parsePostcardJson(json)
                                .toRenderSpec()
                        }
                    }
                    // Runs only when no envelope exists, so it picks up postcard JSON of any other
                    // schema version. For example, effect_id postcard with schema 1 is parsed
                    // here, while schema 2 was already turned into an envelope above. Malformed
                    // JSON throws and ends in the catch.
                    val parsePostcardJson = if (file == null || envelope != null) null
                    else {
                        if (!file.isFile) null
                        else {
                            val json = JSONObject(file.readText())
                            if (json.optString("effect_id") != "postcard") {
                                null
                            } else {
                                CollageUtils.parsePostcardJson(json)
                            }
                        }
                    }
                    val loadCreativeEffect = if (record != null && envelope == null) activity.loadCreativeEffect(record) else null
                    // True when the photo path is an existing file that produced no envelope.
                    val flag = file != null && file.isFile && envelope == null
                    // With no envelope, postcard or creative effect and timemarkId 0, the record
                    // resolves its own file. Otherwise findRecordFile is asked, with true when
                    // none of those three was found.
                    val recordFile = if (record == null) null
                    else if (envelope == null && parsePostcardJson == null && loadCreativeEffect == null && record.timemarkId == 0) {
                        record.resolveFile().file
                    } else {
                        activity.findRecordFile(record, envelope == null && parsePostcardJson == null && loadCreativeEffect == null)
                    }
                    // Only records with timemarkId 1 get a date from the store; all others send 0.
                    val recordTimestamp = if (record != null && record.timemarkId == 1) activity.recordStore.getTimemarkDateMillis(record.id) else 0L
                    val readBytes: ByteArray? = if (recordFile != null && recordFile.isFile) recordFile.readBytes() else null
                    // A bitmap is built only when flag is set or no bytes were read, and a record
                    // and file exist. For example, a timemarkId 0 record with readable bytes and
                    // flag false gets null. Integer.MAX_VALUE is passed as the size bound.
                    val loadSelectionBitmap = if (!flag && readBytes != null) null else if (record == null) null else if (recordFile == null) null else ImageUtils.loadSelectionBitmap(ImageUtils.buildRecord(record, recordFile), Integer.MAX_VALUE)
                    ThreadPools.postToMain(
                        PolaroidSaveTask(
                            activity,
                            recordId,
                            record,
                            recordFile,
                            loadSelectionBitmap,
                            loadCreativeEffect,
                            parsePostcardJson,
                            envelope,
                            readBytes,
                            flag,
                            recordTimestamp
                        )
                    )
                } catch (e: Exception) {
                    Logger.error("PolaroidWatermarkEdit", "failed to load watermark editor: record=$recordId", e)
                    // Any Exception drops the partly loaded values and posts a mode-0 loader
                    // instead, so the editor still opens with just the id.
                    ThreadPools.postToMain(WatermarkLoader(activity, recordId))
                }
            }
        }
    }
}
