package app.filter

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory

import androidx.core.view.inputmethod.TaggedCallbackAdapter
import androidx.exifinterface.media.ExifInterface

import app.album.CameraUtils
import app.camera3.RationalParser
import diagnostics.Tracer
import app.image.DerivedAssetCommit
import app.image.NativeBridgeHandler
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.lumaq.support.LumaUtils
import app.onboarding.EventAttributeSupplier
import app.tasks.CreativeSpecs
import app.util.Logger

import animal.collage.snapshot.AnimalCoPhotoCodec
import animal.collage.snapshot.AnimalCoPhotoSnapshot as CollageEntry
import animal.collage.snapshot.CreativeSerializer
import animal.collage.snapshot.CreativeSnapshotCodecRegistry
import animal.collage.snapshot.PostcardSnapshotCodecV1
import animal.collage.snapshot.RetroSparkleStrategy
import animal.collage.snapshot.StarCollageCodec

import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class PolaroidRecordStore(context: Context) {
    companion object {
        private const val TAG = "PolaroidRecordStore"
        /**
         * serializeValues writes this value into every recovery state, and
         * applyDerivedDatabaseRecoveryState requires an exact match, so changing it makes states
         * already on disk fail to apply.
         */
        private const val DERIVED_DATABASE_RECOVERY_VERSION = 1
        /**
         * The L suffixes keep the product in Long: 30*24*60*60*1000 = 2,592,000,000, which is
         * larger than Int.MAX_VALUE (2,147,483,647) and would overflow in Int arithmetic.
         */
        private const val RECENTLY_DELETED_RETENTION_MILLIS = 30L * 24L * 60L * 60L * 1000L
        val lock = Any()
        /**
         * Row ids that cleanupPendingPublicationRecords leaves alone when removing unpublished
         * captures; an id is dropped again when its row is hard-deleted or when a recovery state
         * sets deleted_at to null.
         */
        val removedRecordIds = LinkedHashSet<Long>()
        val emptyMatcher = Regex("")
        val pngSignature = byteArrayOf()

        /**
         * Accepts a plain decimal id ("42" gives 42) or a name of the form IMG_<id>_..., taking
         * the digits between the prefix and the next underscore ("IMG_42_x" gives 42, and "IMG_42"
         * also gives 42 because substringBefore returns the whole string when there is no
         * underscore); any other input, including "IMG_" followed by non-digits, gives null.
         */
        fun parseRecordId(recordId: String): Long? {
            val directId = recordId.toLongOrNull()
            if (directId != null) return directId
            if (recordId.startsWith("IMG_")) {
                return recordId.removePrefix("IMG_").substringBefore('_').toLongOrNull()
            }
            return null
        }

        /**
         * Projection for the queries whose rows go through readRecord; readRecord finds every
         * column by name, so the order here does not matter, but any name it asks for that is
         * missing makes getColumnIndexOrThrow throw.
         */
        val photoColumns = arrayOf(
            "",
            "",
            "account_id",
            "source",
            "camera_mode",
            "lr_mirror",
            "captured_at",
            "modified_at",
            "deleted_at",
            "relight_material_model",
            "face_parse_ver",
            "timemark_id",
            "effect_id",
            "frame_id"
        )

        /**
         * Maps the cursor's current row to a PhotoRow. Any stored source other than 1 reads as 0.
         * deleted_at and relight_material_model are checked with isNull first because
         * Cursor.getLong and getString cannot express a SQL NULL as a Kotlin null the way PhotoRow
         * needs.
         */
        fun readRecord(cursor: Cursor): PhotoRow {
            val deletedAtIndex = cursor.getColumnIndexOrThrow("deleted_at")
            val relightMaterialModelIndex = cursor.getColumnIndexOrThrow("relight_material_model")
            return PhotoRow(
                rowId = cursor.getLong(cursor.getColumnIndexOrThrow("")),
                appVer = cursor.getInt(cursor.getColumnIndexOrThrow("")),
                accountId = cursor.getString(cursor.getColumnIndexOrThrow("account_id")),
                source = if (cursor.getInt(cursor.getColumnIndexOrThrow("source")) != 1) 0 else 1,
                cameraMode = cursor.getString(cursor.getColumnIndexOrThrow("camera_mode")),
                lrMirror = cursor.getInt(cursor.getColumnIndexOrThrow("lr_mirror")),
                capturedAt = cursor.getLong(cursor.getColumnIndexOrThrow("captured_at")),
                modifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow("modified_at")),
                deletedAt = if (cursor.isNull(deletedAtIndex)) null else cursor.getLong(deletedAtIndex),
                relightMaterialModel = if (cursor.isNull(relightMaterialModelIndex))
                    null
                else
                    cursor.getString(relightMaterialModelIndex),
                faceParseVer = cursor.getInt(cursor.getColumnIndexOrThrow("face_parse_ver")),
                timemarkId = cursor.getInt(cursor.getColumnIndexOrThrow("timemark_id")),
                effectId = cursor.getInt(cursor.getColumnIndexOrThrow("effect_id")),
                frameId = cursor.getInt(cursor.getColumnIndexOrThrow("frame_id"))
            )
        }

        /**
         * Accepts only data whose first three bytes are the JPEG marker FF D8 FF, as judged by
         * detectImageFormat; completeCameraFilterOutput and saveCameraFilterBase call it inside
         * their try blocks and turn the IOException into a false result.
         */
        fun requireJpeg(bytes: ByteArray) {
            if (detectImageFormat(bytes) != "jpeg") {
                throw IOException("Filter output must contain JPEG data")
            }
        }

        /**
         * Logs only sizes and the detected format, never the image bytes;
         * completeCameraFilterOutput passes the same array as filter and modified, so those two
         * sizes are equal in its log lines.
         */
        fun logCameraFilterOutput(
            filter: ByteArray,
            modified: ByteArray,
            recordId: String,
            thumbnail: ByteArray
        ) {
            Logger.info(
                TAG,
                "camera filter output saved: source=complete, recordId=$recordId, " +
                    "filterFormat=${detectImageFormat(filter)}, filterBytes=${filter.size.toLong()}, " +
                    "modifiedBytes=${modified.size}, thumbBytes=${thumbnail.size}"
            )
        }

        /**
         * Merges DNG facts into the record's orig.json instead of replacing it: a malformed file
         * is logged and restarted as an empty object, while existing files and metadata_summary
         * objects are reused so their other keys survive, and the result is written with
         * writeUtf8File's temp-and-rename replacement.
         */
        fun writeDngOrigJson(accountDir: File, byteSize: Int, sha256: String) {
            val file = File(accountDir, "orig.json")
            val json = when {
                file.exists() -> try {
                    JSONObject(file.readText())
                } catch (error: Throwable) {
                    Logger.log(5, TAG, "updateOrigJsonDng: invalid JSON, rewriting ${file.absolutePath}", error)
                    JSONObject()
                }
                else -> JSONObject()
            }
            json.put("is_raw", true)
            val files = json.optJSONObject("files") ?: JSONObject()
            files.put("", "")
            json.put("files", files)
            val metadata = json.optJSONObject("metadata_summary") ?: JSONObject()
            metadata.put("raw_dng_bytes", byteSize)
            metadata.put("raw_dng_sha256", sha256)
            json.put("metadata_summary", metadata)
            writeUtf8File(file, json.toString())
        }

        /**
         * Same read-merge-rewrite pattern as writeDngOrigJson, recording the orig_source.jpg
         * sidecar name, the input contract label, the byte count and the SHA-256 hex; unlike the
         * DNG and linear RGB variants it leaves is_raw as it was.
         */
        fun writeProcessedJpegOrigJson(
            accountDir: File,
            byteSize: Int,
            sha256: String
        ) {
            val file = File(accountDir, "orig.json")
            val json = when {
                file.exists() -> try {
                    JSONObject(file.readText())
                } catch (error: Throwable) {
                    Logger.log(
                        5,
                        TAG,
                        "updateOrigJsonProcessedJpeg: invalid JSON, rewriting ${file.absolutePath}",
                        error
                    )
                    JSONObject()
                }
                else -> JSONObject()
            }
            val files = json.optJSONObject("files") ?: JSONObject()
            files.put("processed_camera_jpeg", "orig_source.jpg")
            json.put("files", files)
            val metadata = json.optJSONObject("metadata_summary") ?: JSONObject()
            metadata.put("input_contract", "processed-camera-jpeg-v1")
            metadata.put("processed_camera_jpeg_bytes", byteSize)
            metadata.put("processed_camera_jpeg_sha256", sha256)
            json.put("metadata_summary", metadata)
            writeUtf8File(file, json.toString())
        }

        /**
         * Marks orig.json as both raw and linear RGB; the byte count is a Long because
         * attachLinearRgbExr takes it from File.length().
         */
        fun writeLinearRgbOrigJson(accountDir: File, byteSize: Long) {
            val file = File(accountDir, "orig.json")
            val json = when {
                file.exists() -> try {
                    JSONObject(file.readText())
                } catch (error: Throwable) {
                    Logger.log(5, TAG, "updateOrigJsonLinearRgb: invalid JSON, rewriting ${file.absolutePath}", error)
                    JSONObject()
                }
                else -> JSONObject()
            }
            json.put("is_raw", true)
            json.put("is_linear_rgb", true)
            val files = json.optJSONObject("files") ?: JSONObject()
            files.put("linear_rgb", "")
            json.put("files", files)
            val metadata = json.optJSONObject("metadata_summary") ?: JSONObject()
            metadata.put("linear_rgb_bytes", byteSize)
            json.put("metadata_summary", metadata)
            writeUtf8File(file, json.toString())
        }

        /**
         * Returns the first valid image in priority order: creative.jpg (only when allowCreative),
         * relight.png, filter_output.jpg. With allowFinal true the search ends there and returns
         * null; otherwise it goes on to modified.jpg, orig.jpg, orig.png and the last listed file.
         * Example: allowCreative=false, allowFinal=false and only a decodable modified.jpg present
         * returns modified.jpg.
         */
        fun findPreviewImage(accountDir: File, allowFinal: Boolean, allowCreative: Boolean): File? {
            if (allowCreative) {
                val scene = File(accountDir, "creative.jpg")
                if (isValidImage(scene)) return scene
            }
            val relight = File(accountDir, "relight.png")
            if (isValidImage(relight)) return relight
            val filterOutput = File(accountDir, "filter_output.jpg")
            if (isValidImage(filterOutput)) return filterOutput
            // getPreviewFile passes true, so it offers derived outputs only; saveDecoratedImage
            // passes false so it can fall back to the base images.
            if (allowFinal) return null
            return listOf(
                File(accountDir, "modified.jpg"),
                File(accountDir, "orig.jpg"),
                File(accountDir, "orig.png"),
                File(accountDir, "")
            ).firstOrNull { candidate -> isValidImage(candidate) }
        }

        /**
         * A file counts as valid only if it is a regular, non-empty file whose header gives
         * positive width and height. One branch probes the header with BitmapFactory, the other
         * reads an EXR data window through RandomAccessFile and ImageUtils.readExrDataWindow. Any
         * exception is logged and the file is treated as invalid, so callers can simply skip to
         * the next candidate.
         */
        fun isValidImage(file: File): Boolean {
            if (!file.isFile || file.length() <= 0L) return false
            return try {
                if (!file.extension.equals("", ignoreCase = true)) {
                    // In bounds-only mode decodeFile returns null and allocates no pixels, filling
                    // only outWidth and outHeight; these stay at -1 when the header cannot be
                    // parsed, which the > 0 checks reject.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.absolutePath, options)
                    options.outWidth > 0 && options.outHeight > 0
                } else {
                    RandomAccessFile(file, "").use { raf ->
                        val size = ImageUtils.readExrDataWindow(raf, file)
                        size.width > 0 && size.height > 0
                    }
                }
            } catch (error: Throwable) {
                Logger.log(5, TAG, "failed to inspect decoration base image: ${file.absolutePath}", error)
                false
            }
        }

        /**
         * Writes the bytes to <name>.tmp next to the target, deletes any existing target and then
         * renames the temp into place, so the target only ever receives a completely written file.
         * A failed delete or rename removes the temp and throws IOException; an exception from
         * writeBytes itself propagates as is.
         */
        fun writeFileAtomically(target: File, bytes: ByteArray) {
            val parent = target.parentFile ?: throw IOException("No parent for ${target.absolutePath}")
            if (!parent.exists() && !parent.mkdirs()) {
                throw IOException("Failed to create parent dir: ${parent.absolutePath}")
            }
            // The temp name is fixed per target, so a leftover .tmp from an earlier interrupted
            // write is simply overwritten by writeBytes.
            val temp = File(parent, target.name + ".tmp")
            temp.writeBytes(bytes)
            if (target.exists() && !target.delete()) {
                temp.delete()
                throw IOException("Failed to replace file: ${target.absolutePath}")
            }
            if (!temp.renameTo(target)) {
                temp.delete()
                throw IOException("Failed to rename temp file to ${target.absolutePath}")
            }
        }

        /**
         * Variant of writeFileAtomically where the writer callback fills the temp file itself. A
         * stale .tmp is deleted first so the writer starts from an absent file, an empty result is
         * rejected, and any exception, including one from the writer, deletes the temp and is then
         * rethrown unchanged.
         */
        fun writeLinearRgbExrAtomically(target: File, writer: TaggedCallbackAdapter) {
            val parent = target.parentFile ?: throw IOException("No parent for ${target.absolutePath}")
            if (!parent.exists() && !parent.mkdirs()) {
                throw IOException("Failed to create parent dir: ${parent.absolutePath}")
            }
            val temp = File(parent, target.name + ".tmp")
            if (temp.exists() && !temp.delete()) {
                throw IOException("Failed to delete stale temp file: ${temp.absolutePath}")
            }
            try {
                writer.writeExrFile(temp)
                // A zero-length file means the writer produced nothing; throwing here, before the
                // delete below, leaves any existing target untouched.
                if (temp.length() <= 0L) {
                    throw IOException("Linear RGB EXR writer produced empty file: ${temp.absolutePath}")
                }
                if (target.exists() && !target.delete()) {
                    throw IOException("Failed to replace file: ${target.absolutePath}")
                }
                if (!temp.renameTo(target)) {
                    throw IOException("Failed to rename temp file to ${target.absolutePath}")
                }
            } catch (error: Exception) {
                if (temp.exists() && !temp.delete()) {
                    Logger.warn(TAG, "writeLinearRgbAtomically temp delete failed: ${temp.absolutePath}")
                }
                throw error
            }
        }

        /**
         * A missing file is a no-op, but an existing file that cannot be deleted throws, unlike
         * deleteRecursively, which only logs.
         */
        fun deleteFileIfExists(file: File) {
            if (!file.exists()) return
            if (!file.delete()) throw IOException("Failed to delete file: ${file.absolutePath}")
        }

        /**
         * Deletes depth first, because File.delete fails on a non-empty directory. A null
         * listFiles result is treated as no children. Failures are logged, not thrown, so callers
         * that need to know the outcome check exists() afterwards, as purgeRecord and
         * cleanupPendingPublicationRecords do.
         */
        fun deleteRecursively(file: File) {
            if (!file.exists()) return
            if (file.isDirectory) {
                file.listFiles()?.forEach(::deleteRecursively)
            }
            if (!file.delete()) {
                Logger.warn(TAG, "deleteRecursive failed: ${file.absolutePath}")
            }
        }

        /**
         * Quick checks before commitDerivedAssets touches the disk; each failed require throws
         * IllegalArgumentException, which commitDerivedAssets catches and reports as
         * commit_failed. The thumbnail is mandatory and must start with FF D8 FF, the modified
         * JPEG may be null, and creative JSON, when present, must start with '{' and must come
         * with a modified JPEG.
         */
        fun validateAssets(assets: DerivedAssetCommit, relightPng: ByteArray?) {
            val thumbnail = assets.thumbnailJpeg
            val modified = assets.modifiedJpeg
            require(thumbnail.size >= 3 &&
                thumbnail[0] == 0xFF.toByte() &&
                thumbnail[1] == 0xD8.toByte() &&
                thumbnail[2] == 0xFF.toByte()
            ) { "Invalid derived thumbnail" }
            require(modified == null || (
                modified.size >= 3 &&
                    modified[0] == 0xFF.toByte() &&
                    modified[1] == 0xD8.toByte() &&
                    modified[2] == 0xFF.toByte()
                )
            ) { "Invalid modified JPEG" }
            val creative = assets.creativeV2Json
            require(creative == null || (
                creative.isNotEmpty() &&
                    creative[0].toInt().toChar() == '{'
                )
            ) { "Invalid creative metadata" }
            require(creative == null || modified != null) {
                "Creative metadata requires modified JPEG"
            }
            require(relightPng == null || (
                relightPng.size >= pngSignature.size &&
                    pngSignature.indices.all { relightPng[it] == pngSignature[it] }
                )
            ) { "Invalid relight PNG" }
        }

        /**
         * Builds modified.json from a deep copy of params, round-tripped through toString so the
         * caller's object is not changed, then sets the timestamp, the source row id, the camera
         * mode, the output format and the fixed sidecar names, replacing any params keys of the
         * same name. A null modifiedJpeg records the format as "deferred"; otherwise it is jpeg,
         * png or unknown as detectImageFormat reports.
         */
        fun buildModifiedJson(
            row: PhotoRow,
            params: JSONObject,
            modifiedAt: Long,
            modifiedJpeg: ByteArray?
        ): String {
            val outputFormat = if (modifiedJpeg != null) detectImageFormat(modifiedJpeg) else "deferred"
            val json = JSONObject(params.toString())
            return json
                .put("modified_at", modifiedAt)
                .put("source_id", row.rowId)
                .put("camera_mode", row.cameraMode)
                .put("filter_output_format", outputFormat)
                .put("files", JSONObject().apply {
                    put("filter_output", "filter_output.jpg")
                    put("modified", "modified.jpg")
                    put("thumbnail", "thumb.jpg")
                })
                .toString()
        }

        /**
         * Turns ContentValues into the versioned JSON recovery state that
         * applyDerivedDatabaseRecoveryState parses back, so the two must change together. Keys are
         * sorted so equal values always give equal text, and each value carries a type tag because
         * JSON numbers cannot tell Int from Long or Float from Double. Example: {effect_id=0,
         * modified_at=5000L} becomes values
         * [{name:effect_id,type:int,value:0},{name:modified_at,type:long,value:5000}].
         */
        fun serializeValues(rowId: Long, values: ContentValues): String {
            val items = JSONArray()
            values.keySet().sorted().forEach { key ->
                val value = values.get(key)
                val item = JSONObject().put("name", key)
                when (value) {
                    null -> item.put("type", "null")
                    is Int -> item.put("type", "int").put("value", value)
                    is Long -> item.put("type", "long").put("value", value)
                    is String -> item.put("type", "string").put("value", value)
                    is Boolean -> item.put("type", "boolean").put("value", value)
                    is Float -> item.put("type", "float").put("value", value.toDouble())
                    is Double -> item.put("type", "double").put("value", value)
                    else -> throw IllegalArgumentException("Unsupported derived database value")
                }
                items.put(item)
            }
            return JSONObject()
                .put("version", DERIVED_DATABASE_RECOVERY_VERSION)
                .put("rowId", rowId)
                .put("values", items)
                .toString()
        }

        /**
         * Classifies by magic bytes: JPEG by FF D8 FF and PNG by the standard eight-byte PNG
         * signature; shorter or unmatched input, including an empty array, gives "unknown".
         */
        fun detectImageFormat(bytes: ByteArray): String {
            if (bytes.size >= 3 &&
                bytes[0] == 0xFF.toByte() &&
                bytes[1] == 0xD8.toByte() &&
                bytes[2] == 0xFF.toByte()
            ) return "jpeg"
            if (bytes.size >= 8 &&
                bytes[0] == 0x89.toByte() &&
                bytes[1] == 0x50.toByte() &&
                bytes[2] == 0x4E.toByte() &&
                bytes[3] == 0x47.toByte() &&
                bytes[4] == 0x0D.toByte() &&
                bytes[5] == 0x0A.toByte() &&
                bytes[6] == 0x1A.toByte() &&
                bytes[7] == 0x0A.toByte()
            ) return "png"
            return "unknown"
        }

        /**
         * Picks the modified_at to keep: a positive modified_at in the existing file wins, else
         * the positive fallback, else defaultMillis. Example: fallback=0 and defaultMillis=now
         * with a file holding 500 gives 500; no file gives now; an unreadable file is logged and
         * also gives now.
         */
        fun readModifiedAt(file: File, fallback: Long, defaultMillis: Long): Long {
            val base = fallback.takeIf { it > 0L } ?: defaultMillis
            if (!file.exists()) return base
            return try {
                JSONObject(file.readText()).optLong("modified_at", base).takeIf { it > 0L } ?: base
            } catch (error: Throwable) {
                Logger.log(5, TAG, "existingFilterModifiedAt failed: ${file.absolutePath}", error)
                base
            }
        }

        /**
         * Every JSON sidecar goes through here, so text files get the same temp-and-rename
         * replacement as image files.
         */
        fun writeUtf8File(file: File, text: String) {
            writeFileAtomically(file, text.toByteArray(Charsets.UTF_8))
        }

        /**
         * Reads coordinates from a location object, or from gps when location is absent, and
         * returns without touching EXIF when neither exists. Missing numbers default to NaN so
         * that 0.0 still counts as a real coordinate, and latitude and longitude are only written
         * as a pair.
         */
        fun applyGpsExif(exif: ExifInterface, json: JSONObject) {
            val location = json.optJSONObject("location") ?: json.optJSONObject("gps") ?: return
            val latitude = location.optDouble("latitude", Double.NaN)
            val longitude = location.optDouble("longitude", Double.NaN)
            if (!latitude.isNaN() && !longitude.isNaN()) exif.setLatLong(latitude, longitude)
            val altitude = location.optDouble("altitude", Double.NaN)
            if (!altitude.isNaN()) exif.setAltitude(altitude)
        }

        /**
         * Stamps the staged original in place with software, description and user-comment tags
         * (the comment is a copy of params plus camera_mode_id), an exposure bias when
         * capture_metadata gives one, and GPS. The whole step is best effort: any failure,
         * including a format ExifInterface cannot rewrite, is logged and the capture goes on
         * without these tags.
         */
        fun writeOrigImageExif(
            file: File, cameraCategory: String, params: JSONObject
        ) {
            try {
                val exif = ExifInterface(file.absolutePath)
                val userComment = JSONObject(params.toString()).put("camera_mode_id", cameraCategory)
                exif.setAttribute(ExifInterface.TAG_SOFTWARE, "LumaQ")
                exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "camera_mode=$cameraCategory")
                exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "" + userComment.toString())
                val captureMetadata = params.optJSONObject("capture_metadata")
                val exposureCompensation = RationalParser.parseRational(
                    if (captureMetadata != null)
                        RationalParser.parseRational(captureMetadata.optString("exposure_bias_value", null))
                    else
                        null
                )
                if (exposureCompensation != null) {
                    exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, exposureCompensation)
                }
                applyGpsExif(exif, params)
                exif.saveAttributes()
            } catch (error: Throwable) {
                Logger.log(5, TAG, "writeOrigImageExif failed: ${file.absolutePath}", error)
            }
        }

        /**
         * Writes orig.json from a copy of the capture params plus account, camera mode and output
         * facts. is_raw is true when either spelling of the raw flag is true in params or
         * isLinearRgb is set. The files map is rebuilt from scratch, dropping any files object
         * params carried, while metadata_summary is merged, and an output object is only updated
         * if params already had one.
         */
        fun writeOrigJson(
            file: File,
            cameraCategory: String,
            sourceParams: JSONObject,
            accountId: String,
            isLinearRgb: Boolean,
            linearRgbBytes: Long?,
            outputBytes: Int,
            outputFormat: String,
            outputFileName: String
        ) {
            val json = JSONObject(sourceParams.toString())
            json.put("account_id", accountId)
            json.put(
                "is_raw",
                sourceParams.optBoolean("is_raw", false) ||
                    sourceParams.optBoolean("isRaw", false) ||
                    isLinearRgb
            )
            json.put("is_linear_rgb", isLinearRgb)
            json.put("cameraCategory", cameraCategory)
            json.put("camera_mode_id", cameraCategory)
            json.put("output_format", outputFormat)
            // Any format other than jpeg or png gets the generic binary MIME type.
            val mimeType = when (outputFormat) {
                "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                else -> "application/octet-stream"
            }
            json.put("output_mime_type", mimeType)
            json.put("original_pending", false)
            json.optJSONObject("output")?.let { output ->
                output.put("format", outputFormat)
                output.put("source_encoded_format", outputFormat)
                output.put("mime_type", mimeType)
            }
            val files = JSONObject()
                .put("original", outputFileName)
                .put("rendered", outputFileName)
                .put("filter_output", "filter_output.jpg")
                .put("modified", "modified.jpg")
                .put("thumbnail", "thumb.jpg")
            if (isLinearRgb) {
                files.put("linear_rgb", "")
            }
            json.put("files", files)
            val metadata = json.optJSONObject("metadata_summary") ?: JSONObject()
            metadata.put("output_bytes", outputBytes)
            if (linearRgbBytes != null) {
                metadata.put("linear_rgb_bytes", linearRgbBytes)
            }
            json.put("metadata_summary", metadata)
            writeUtf8File(file, json.toString())
        }

        /**
         * Decodes the whole JPEG into a Bitmap, leaves scaling and encoding to
         * CameraUtils.encodeThumbnail, and recycles the bitmap in finally so its pixel memory is
         * freed even when encoding throws; a null decode from corrupt or non-image data becomes an
         * IOException.
         */
        fun makeThumbnail(jpgData: ByteArray): ByteArray {
            val bitmap = BitmapFactory.decodeByteArray(jpgData, 0, jpgData.size)
                ?: throw IOException("Failed to decode modified.jpg for thumbnail")
            return try {
                CameraUtils.encodeThumbnail(bitmap)
            } finally {
                bitmap.recycle()
            }
        }
    }

    /**
     * Every photo_records query and update in this class goes through this one helper.
     */
    val dbHelper = PhotoRecordDbHelper(context.applicationContext.applicationContext, "", null, 7)
    /**
     * All account directories live under filesDir/PolaroidImages; a creation failure here is only
     * logged, and getAccountDir throws later when it cannot create an account directory below it.
     */
    val rootDir = File(context.applicationContext.filesDir, "PolaroidImages").apply {
        if (!exists() && !mkdirs()) {
            Logger.warn(TAG, "failed to create rootDir: $absolutePath")
        }
    }

    /**
     * Rebuilds the record from the current row under lock, which also replays any pending derived
     * commit inside toRecord, and posts a RecordDispatcher to SessionUtil.handler so listeners are
     * called on that handler's thread rather than the caller's. A missing row is logged and
     * dropped; when there are no listeners nothing is posted, although the record has already been
     * built.
     */
    fun notifyRecordUpdated(dbId: Long) {
        val record = queryRecordById(dbId)?.let { item -> synchronized(lock) { toRecord(item) } }
        if (record == null) {
            Logger.warn(TAG, "notifyRecordUpdated ignored missing record: dbId=$dbId")
            return
        }

        if (SessionUtil.listeners.isEmpty()) return

        SessionUtil.handler.post(RecordDispatcher(record, 1))
    }

    /**
     * Publishes a capture in steps: clear or create the account's temp directory, write the image
     * and orig.json there, insert the row, then rename temp to the record directory named from the
     * new row id and capture time. The row must exist before the directory name is known, so a
     * failure after insertion deletes the row as well as the temp contents. A temporary capture
     * stays out of loadAccountRecords and is removed by cleanupPendingPublicationRecords unless
     * setCameraTimestamp publishes it first.
     */
    fun insertCapturedPhoto(
        bytes: ByteArray,
        cameraModeId: String?,
        params: JSONObject,
        source: Int,
        lrMirror: Int,
        isTemporary: Boolean
    ): PolaroidRecord {
        // A deleted_at of Long.MAX_VALUE marks a record that is not yet published.
        val pendingDeletedAt = Long.MAX_VALUE
        val accountId = LumaUtils.getCurrentAccountId()
        // Takes the mode from the argument first, then params.camera_mode_id, then a field of a
        // camera_mode object; a blank string falls through to the next source, and a null result
        // leaves cameraMode empty.
        val requestedMode = cameraModeId
            ?: params.optString("camera_mode_id").takeUnless { it.isNullOrBlank() }
            ?: params.optJSONObject("camera_mode")?.optString("")?.takeUnless { it.isNullOrBlank() }
        var cameraMode = requestedMode?.trim()?.let { trimmed ->
            val locale = Locale.US
            com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.n(
                locale, "", trimmed, locale, "toLowerCase(...)"
            )
        } ?: ""
        if (!emptyMatcher.matches(cameraMode)) cameraMode = ""
        // source is reduced to 0 or 1, and mirroring survives only for source 0 with lrMirror
        // exactly 1; for example source=1, lrMirror=1 stores mirror 0, while source=7, lrMirror=1
        // becomes source 0 with mirror 1.
        val finalRow = if (source == 1) 1 else 0
        val finalLrMirror = if (finalRow == 1 || lrMirror != 1) 0 else 1
        val accountDir = getAccountDir(accountId)
        val tempDir = File(accountDir, "temp")
        // The temp directory is per account and is reused, so whatever an earlier failed capture
        // left in it is wiped before staging starts.
        if (tempDir.exists()) {
            tempDir.listFiles()?.forEach { file ->
                deleteRecursively(file)
            }
        } else if (!tempDir.mkdirs()) {
            throw IOException("Failed to create temp dir: ${tempDir.absolutePath}")
        }

        var newRecordId = 0L
        try {
            val isLinearRgb = params.optBoolean("is_linear_rgb", false) ||
                params.optBoolean("isLinearRgb", false)
            val linearRgbFile = File(tempDir, "")
            if (isLinearRgb) {
                Logger.warn(
                    TAG,
                    "insertCapturedPhoto marked linear RGB but no EXR writer was provided."
                )
            }

            // RelightSupport.detectImageFormat supplies both the format label and the staged file
            // name; a null result stops the capture before anything is written.
            val outputFormatDescriptor = RelightSupport.detectImageFormat(bytes)
                ?: throw IOException("Original image must contain JPEG or PNG data")
            val photoFile = File(tempDir, outputFormatDescriptor.fileName)
            writeFileAtomically(photoFile, bytes)
            // EXIF tags are only added for source 0 captures; source 1 originals keep the bytes
            // exactly as received.
            if (finalRow != 1) {
                writeOrigImageExif(photoFile, cameraMode, params)
            }

            val originalJsonFile = File(tempDir, "orig.json")
            writeOrigJson(
                file = originalJsonFile,
                cameraCategory = cameraMode,
                sourceParams = params,
                accountId = accountId,
                isLinearRgb = false,
                linearRgbBytes = linearRgbFile.takeIf { file -> file.exists() }?.length(),
                outputBytes = bytes.size,
                outputFormat = outputFormatDescriptor.format,
                outputFileName = outputFormatDescriptor.fileName
            )

            // Taken after staging; the same value becomes captured_at, modified_at and part of the
            // directory name, which lets getRecordDir rebuild the path from the row alone.
            val capturedAt = System.currentTimeMillis()
            newRecordId = insertRow(
                accountId = accountId,
                source = finalRow,
                cameraMode = cameraMode,
                lrMirror = finalLrMirror,
                capturedAt = capturedAt,
                deletedAt = if (isTemporary) pendingDeletedAt else null
            )

            // A directory already present for a brand-new row id means stale data; the exception
            // goes to the catch below, which deletes the new row and the temp contents.
            val finalDir = getRecordDir(newRecordId, capturedAt, accountId)
            if (finalDir.exists()) {
                throw IOException("Final photo directory already exists: ${finalDir.absolutePath}")
            }
            // The catch below repeats both deletions; deleting a row or directory that is already
            // gone is a no-op.
            if (!tempDir.renameTo(finalDir)) {
                deleteRowById(newRecordId)
                deleteRecursively(tempDir)
                throw IOException("Failed to rename temp dir to ${finalDir.absolutePath}")
            }

            // Built from the values just inserted instead of read back, so appVer and the zeroed
            // fields must match what insertRow writes.
            val row = PhotoRow(
                rowId = newRecordId,
                appVer = 83,
                accountId = accountId,
                source = finalRow,
                cameraMode = cameraMode,
                lrMirror = finalLrMirror,
                capturedAt = capturedAt,
                modifiedAt = capturedAt,
                deletedAt = if (isTemporary) pendingDeletedAt else null,
                relightMaterialModel = null,
                faceParseVer = 0,
                timemarkId = 0,
                effectId = 0,
                frameId = 0
            )
            // toRecord runs under lock like its other callers, because it may replay a
            // derived-asset recovery into the database.
            return synchronized(lock) { toRecord(row) }
        } catch (error: Exception) {
            // newRecordId stays 0 until insertRow returns, so a failure before insertion only
            // clears the temp directory.
            if (newRecordId > 0L) {
                deleteRowById(newRecordId)
            }
            deleteRecursively(tempDir)
            Logger.error(TAG, "insertCapturedPhoto failed.", error)
            throw error
        }
    }

    /**
     * Stores the final camera filter result for an existing record. filter_output.jpg is always
     * replaced, but modified.jpg and thumb.jpg are only written when absent, so an existing edit
     * keeps its images. modified.json is rebuilt from params, keeping timemark_id and
     * timemark_date_millis from the previous file, and the row's modified_at is updated without
     * clearing decoration. Any failure, including non-JPEG output, is logged and returns false.
     */
    @Synchronized
    fun completeCameraFilterOutput(
        recordId: String,
        outputJpgBytes: ByteArray,
        thumbJpgBytes: ByteArray,
        params: JSONObject
    ): Boolean {
        val row = findRecord(recordId) ?: return false
        val accountId = row.accountId
        val accountDir = getRecordDir(row.rowId, row.capturedAt, accountId)
        if (!accountDir.exists() && !accountDir.mkdirs()) {
            Logger.error(TAG, "completeCameraFilterOutput failed to create dir: ${accountDir.absolutePath}")
            return false
        }
        return try {
            requireJpeg(outputJpgBytes)
            val now = System.currentTimeMillis()
            // Keeps an existing modified_at so a repeated filter completion does not move the
            // record in time; a brand-new record falls back to its row value, and only when that
            // is not positive to now.
            val modifiedAt = readModifiedAt(File(accountDir, "modified.json"), row.modifiedAt, now)
            // An empty thumbnail argument means one is generated from the output JPEG.
            val thumbBytes = thumbJpgBytes.takeIf { bytes -> bytes.isNotEmpty() } ?: makeThumbnail(outputJpgBytes)
            val ops = buildModifiedJson(row, params, modifiedAt, outputJpgBytes)
            val modifiedJson = JSONObject(ops)
            val existingOps = File(accountDir, "modified.json")
            // A malformed existing modified.json throws here and fails the whole call before any
            // file below is written.
            if (existingOps.isFile) {
                JSONObject(existingOps.readText()).let { existing ->
                    for (key in listOf("timemark_id", "timemark_date_millis")) {
                        if (existing.has(key)) modifiedJson.put(key, existing.get(key))
                    }
                }
            }
            writeFileAtomically(File(accountDir, "filter_output.jpg"), outputJpgBytes)
            val filterBase = File(accountDir, "modified.jpg")
            if (!filterBase.exists()) {
                writeFileAtomically(filterBase, outputJpgBytes)
            }
            val thumbnail = File(accountDir, "thumb.jpg")
            if (!thumbnail.exists()) {
                writeFileAtomically(thumbnail, thumbBytes)
            }
            writeUtf8File(File(accountDir, "modified.json"), modifiedJson.toString())
            logCameraFilterOutput(outputJpgBytes, outputJpgBytes, row.rowId.toString(), thumbBytes)
            touchRecord(row.rowId, modifiedAt, clearDecoration = false, keepTimemark = false)
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "completeCameraFilterOutput failed: $recordId", error)
            false
        }
    }

    /**
     * Lets the writer produce the EXR directly into the record directory through
     * writeLinearRgbExrAtomically, then records its size in orig.json; an unknown record or an
     * uncreatable directory returns false before the writer runs.
     */
    @Synchronized
    fun attachLinearRgbExr(recordId: String, writer: TaggedCallbackAdapter): Boolean {
        val row = findRecord(recordId) ?: return false
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        if (!accountDir.exists() && !accountDir.mkdirs()) {
            Logger.error(TAG, "attachLinearRgbExr failed to create dir: ${accountDir.absolutePath}")
            return false
        }
        return try {
            val exrFile = File(accountDir, "")
            writeLinearRgbExrAtomically(exrFile, writer)
            writeLinearRgbOrigJson(accountDir, exrFile.length())
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "attachLinearRgbExr failed: $recordId", error)
            false
        }
    }

    /**
     * Adds a write-once DNG sidecar. Empty input and unknown records return false at once; an
     * existing sidecar or a digest mismatch throws through check and is reported as false. The
     * digest is recomputed as lowercase hex SHA-256, so the caller's sha256 must be in lowercase
     * hex to match.
     */
    @Synchronized
    fun attachOriginalDng(recordId: String, dngBytes: ByteArray, sha256: String): Boolean {
        if (dngBytes.isEmpty()) return false
        val row = findRecord(recordId) ?: return false
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        if (!accountDir.exists() && !accountDir.mkdirs()) {
            Logger.error(TAG, "attachOriginalDng failed to create dir: ${accountDir.absolutePath}")
            return false
        }
        return try {
            val dngFile = File(accountDir, "")
            check(!dngFile.exists()) { "DNG source sidecar is immutable" }
            // Each byte is masked to 0..255 before formatting so negative bytes still give two hex
            // digits, for example byte -1 becomes "ff".
            val actualSha256 = MessageDigest.getInstance("SHA-256")
                .digest(dngBytes)
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            check(actualSha256 == sha256) { "DNG source SHA-256 mismatch" }
            writeFileAtomically(dngFile, dngBytes)
            writeDngOrigJson(accountDir, dngBytes.size, sha256)
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "attachOriginalDng failed: $recordId", error)
            false
        }
    }

    /**
     * Same write-once, digest-checked flow as attachOriginalDng, storing orig_source.jpg and
     * recording it in orig.json through writeProcessedJpegOrigJson.
     */
    @Synchronized
    fun attachOriginalProcessedJpeg(
        recordId: String,
        jpegBytes: ByteArray,
        sha256: String
    ): Boolean {
        if (jpegBytes.isEmpty()) return false
        val row = findRecord(recordId) ?: return false
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        if (!accountDir.exists() && !accountDir.mkdirs()) {
            Logger.error(
                TAG,
                "attachOriginalProcessedJpeg failed to create dir: ${accountDir.absolutePath}"
            )
            return false
        }
        return try {
            val sourceFile = File(accountDir, "orig_source.jpg")
            check(!sourceFile.exists()) { "Processed JPEG source sidecar is immutable" }
            val actualSha256 = MessageDigest.getInstance("SHA-256")
                .digest(jpegBytes)
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            check(actualSha256 == sha256) { "Processed JPEG source SHA-256 mismatch" }
            writeFileAtomically(sourceFile, jpegBytes)
            writeProcessedJpegOrigJson(accountDir, jpegBytes.size, sha256)
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "attachOriginalProcessedJpeg failed: $recordId", error)
            false
        }
    }

    /**
     * Accepts either id form; an unparsable id and a missing row both give null. No recovery runs
     * here, so the row can be older than a pending derived commit until toRecord or recoverAccount
     * replays it.
     */
    fun findRecord(recordId: String): PhotoRow? {
        return parseRecordId(recordId)?.let(::queryRecordById)
    }

    /**
     * Takes the instance monitor and then lock, the same order used by every other caller shown
     * that holds both.
     */
    @Synchronized
    fun getRecord(recordId: String): PolaroidRecord? {
        synchronized(lock) {
            val row = findRecord(recordId)
            return if (row == null) null else toRecord(row)
        }
    }

    /**
     * Turns a row into a PolaroidRecord with file paths. NativeBridgeHandler first finishes any
     * pending derived commit in the record directory; if that applied a database state, the row is
     * read again so the record reflects it. Optional files become null paths when absent, or, for
     * relight.png and creative.jpg, when isValidImage rejects them.
     */
    fun toRecord(
        item: PhotoRow
    ): PolaroidRecord {
        val accountDir = getRecordDir(item.rowId, item.capturedAt, item.accountId)
        var recovered = false
        NativeBridgeHandler(accountDir).recoverDerivedTransaction { state: String? ->
            applyDerivedDatabaseRecoveryState(state)
            // The flag is set inside the callback, so it is only true when the bridge actually
            // handed a state to apply.
            recovered = true
        }
        val effectiveItem = if (recovered) {
            queryRecordById(item.rowId) ?: throw IOException("Recovered photo row is missing")
        } else {
            item
        }
        // When RelightSupport finds no original, orig.jpg is assumed; if that path does not exist
        // thumbFile falls back to the EXR, and without an EXR it keeps the assumed path, so
        // originalImagePath can name a file that is not on disk.
        val originalFile = RelightSupport.findOriginalPhoto(accountDir) ?: File(accountDir, "orig.jpg")
        val originalExr = File(accountDir, "").takeIf { file -> file.exists() }
        val thumbFile = originalFile.takeIf { file -> file.exists() } ?: originalExr ?: originalFile
        val filterOutputFile = File(accountDir, "filter_output.jpg").takeIf { file -> file.exists() }
        val relightFile = File(accountDir, "relight.png").takeIf { file -> isValidImage(file) }
        val scenePreviewFile = File(accountDir, "creative.jpg").takeIf { file -> isValidImage(file) }
        val normalFile = File(accountDir, "normal.png").takeIf { file -> file.exists() }
        val modifiedFile = File(accountDir, "modified.jpg").takeIf { file -> file.exists() }
        val thumbSrcFile = File(accountDir, "thumb.jpg").takeIf { file -> file.exists() }
        // The preview prefers thumb.jpg, then modified.jpg, then filter_output.jpg, then the
        // original path above.
        val displayFile = thumbSrcFile ?: modifiedFile ?: filterOutputFile ?: thumbFile
        var displayCameraMode = effectiveItem.cameraMode
        // A blank mode in the row is filled from orig.json; a still-blank result becomes a null
        // cameraMode in the record.
        if (displayCameraMode.isBlank()) {
            displayCameraMode = readCameraCategory(accountDir) ?: ""
        }
        // modifiedAtMillis carries deleted_at when one is set, so a deleted record reports its
        // deletion time and an unpublished capture reports Long.MAX_VALUE.
        return PolaroidRecord(
            id = effectiveItem.rowId.toString(),
            dbId = effectiveItem.rowId,
            accountId = effectiveItem.accountId,
            imageId = accountDir.name,
            appVer = effectiveItem.appVer,
            source = effectiveItem.source,
            lrMirror = effectiveItem.lrMirror,
            createdAtMillis = effectiveItem.capturedAt,
            modifiedAtMillis = effectiveItem.deletedAt ?: effectiveItem.modifiedAt,
            deletedAtMillis = effectiveItem.deletedAt,
            relightMaterialModel = effectiveItem.relightMaterialModel,
            faceParseVer = effectiveItem.faceParseVer,
            timemarkId = effectiveItem.timemarkId,
            effectId = effectiveItem.effectId,
            frameId = effectiveItem.frameId,
            isLinearRgb = originalExr != null,
            photoDirectoryPath = accountDir.absolutePath,
            originalImagePath = thumbFile.absolutePath,
            linearRgbImagePath = originalExr?.absolutePath,
            normalImagePath = normalFile?.absolutePath,
            filterOutputImagePath = filterOutputFile?.absolutePath,
            relightImagePath = relightFile?.absolutePath,
            creativeImagePath = scenePreviewFile?.absolutePath,
            modifiedImagePath = modifiedFile?.absolutePath,
            previewImagePath = displayFile.absolutePath,
            cameraMode = displayCameraMode.ifBlank { null }
        )
    }

    /**
     * Lists the current account's live records, newest capture first; loading also replays pending
     * commits and removes leftover unpublished captures.
     */
    @Synchronized
    fun listAccountRecords(): ArrayList<PolaroidRecord> {
        val accountId = LumaUtils.getCurrentAccountId()
        return synchronized(lock) { loadAccountRecords(accountId) }
    }

    @Synchronized
    fun listRecentlyDeletedRecords(): ArrayList<PolaroidRecord> {
        val accountId = LumaUtils.getCurrentAccountId()
        val records = synchronized(lock) { queryDeletedRecords(accountId) }
        return purgeExpired(records)
    }

    /**
     * allowFinal=true limits the result to derived outputs, so a record that only has its original
     * gives null.
     */
    @Synchronized
    fun getPreviewFile(recordId: String, preferCreativeScene: Boolean): File? {
        val row = findRecord(recordId) ?: return null
        return findPreviewImage(
            getRecordDir(row.rowId, row.capturedAt, row.accountId),
            allowFinal = true,
            allowCreative = preferCreativeScene
        )
    }

    /**
     * Returns the first matching row or null; use closes the cursor even when readRecord throws.
     */
    fun queryRecordById(dbId: Long): PhotoRow? {
        return dbHelper.readableDatabase.query(
            "photo_records",
            photoColumns,
            "",
            arrayOf(dbId.toString()),
            null,
            null,
            null
        ).use { cursor -> if (cursor.moveToFirst()) readRecord(cursor) else null }
    }

    /**
     * Runs account recovery and pending cleanup before the query, as loadAccountRecords does, so
     * replayed deletions are visible and unpublished captures are gone. Unlike loadAccountRecords
     * there is no per-row try, so a row failing in readRecord or toRecord ends the whole listing
     * with an exception.
     */
    fun queryDeletedRecords(accountId: String): ArrayList<PolaroidRecord> {
        recoverAccount(accountId)
        cleanupPendingPublicationRecords(accountId)
        val loaded = ArrayList<PolaroidRecord>()
        dbHelper.readableDatabase.query(
            "photo_records",
            photoColumns,
            "account_id=? AND deleted_at IS NOT NULL AND deleted_at!=?",
            arrayOf(accountId, ""),
            null,
            null,
            ""
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val row = readRecord(cursor)
                loaded.add(synchronized(lock) { toRecord(row) })
            }
        }
        return loaded
    }

    /**
     * Collects collage snapshots from every non-deleted record of every account: each record's
     * creative_v2.json is decoded by a registry of four codecs and kept only if the snapshot is a
     * CollageEntry. Records without the file, with undecodable data or with another snapshot type
     * are skipped silently through runCatching.
     */
    fun listCollageEntries(): ArrayList<CollageEntry> {
        val recordIds = ArrayList<String>()
        dbHelper.readableDatabase.query(
            "photo_records",
            arrayOf(""),
            "deleted_at IS NULL",
            null,
            null,
            null,
            null
        ).use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow("")
            // Ids are gathered and the cursor closed before any per-record loading, since
            // loadCreativeV2Json runs its own queries and may write recovered state.
            while (cursor.moveToNext()) {
                recordIds.add(cursor.getLong(idIndex).toString())
            }
        }
        val registry = CreativeSnapshotCodecRegistry(
            listOf<CreativeSerializer>(
                AnimalCoPhotoCodec,
                PostcardSnapshotCodecV1,
                StarCollageCodec,
                RetroSparkleStrategy
            )
        )
        val entries = ArrayList<CollageEntry>()
        for (recordId in recordIds) {
            val entry = runCatching {
                val bytes = loadCreativeV2Json(recordId)
                val content = if (bytes != null) registry.decode(bytes).snapshot else null
                content as? CollageEntry
            }.getOrNull()
            if (entry != null) {
                entries.add(entry)
            }
        }
        return entries
    }

    /**
     * Splits records into kept and expired by age since deletion, using modifiedAtMillis when
     * deletedAtMillis is null and clamping future times to zero elapsed. Example: deleted 31 days
     * ago gives 2,678,400,000 ms, which is at least 2,592,000,000, so the record is purged; 29
     * days ago it is kept. Expired records are left out of the result even when purging fails,
     * which is only logged.
     */
    fun purgeExpired(records: ArrayList<PolaroidRecord>): ArrayList<PolaroidRecord> {
        val now = System.currentTimeMillis()
        val active = ArrayList<PolaroidRecord>()
        records.forEach { record ->
            val deletedAtMillis = record.deletedAtMillis
            val deletedAt = deletedAtMillis ?: record.modifiedAtMillis
            val elapsed = (now - deletedAt).coerceAtLeast(0L)
            if (elapsed >= RECENTLY_DELETED_RETENTION_MILLIS) {
                if (!purgeRecord(record.id)) {
                    Logger.warn(TAG, "failed to purge expired recently deleted record: ${record.id}")
                }
            } else {
                active.add(record)
            }
        }
        return active
    }

    /**
     * Removes captures that were never published. Each candidate from the query that is not in
     * removedRecordIds is read again, and only if its deleted_at is still Long.MAX_VALUE is its
     * directory deleted and then its row. The row goes only once the directory is really gone, so
     * a half-deleted record keeps its row and is tried again on the next listing.
     */
    fun cleanupPendingPublicationRecords(accountId: String) {
        val pendingRecordIds = ArrayList<String>()
        dbHelper.readableDatabase.query(
            "photo_records",
            arrayOf(""),
            "account_id=? AND deleted_at=?",
            arrayOf(accountId, ""),
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Index 0 is the single column in this projection.
                val rowId = cursor.getLong(0)
                if (!removedRecordIds.contains(rowId)) {
                    pendingRecordIds.add(rowId.toString())
                }
            }
        }

        // Rows are read again one by one so a row that changed after the query is judged by its
        // current state; a row that disappeared meanwhile is skipped without a warning.
        for (recordId in pendingRecordIds) {
            val parsedRecordId = parseRecordId(recordId)
            if (parsedRecordId != null) {
                val row = queryRecordById(parsedRecordId) ?: continue
                if (row.deletedAt == Long.MAX_VALUE) {
                    val recordDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
                    deleteRecursively(recordDir)
                    if (!recordDir.exists()) {
                        deleteRowById(row.rowId)
                        if (queryRecordById(row.rowId) == null) continue
                    }
                }
            }
            // Reached for every candidate that was not fully removed, including a parse failure or
            // a row whose deleted_at is no longer Long.MAX_VALUE.
            Logger.warn(TAG, "cleanupPendingPublicationRecords failed: $recordId")
        }
    }

    /**
     * Each row is converted inside its own try: a row that fails in readRecord or toRecord is
     * logged with its id, or -1 when even that cannot be read, and skipped, so one bad record does
     * not empty the list. Ordering by captured_at and then _id, both descending, puts the higher
     * id first when capture times tie.
     */
    fun loadAccountRecords(accountId: String): ArrayList<PolaroidRecord> {
        recoverAccount(accountId)
        cleanupPendingPublicationRecords(accountId)
        val loaded = ArrayList<PolaroidRecord>()
        dbHelper.readableDatabase.query(
            "photo_records",
            photoColumns,
            "account_id=? AND deleted_at IS NULL",
            arrayOf(accountId),
            null,
            null,
            "captured_at DESC, _id DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                try {
                    val row = readRecord(cursor)
                    loaded.add(synchronized(lock) { toRecord(row) })
                } catch (error: Throwable) {
                    val dbId = runCatching {
                        cursor.getLong(cursor.getColumnIndexOrThrow(""))
                    }.getOrDefault(-1L)
                    Logger.log(5, TAG, "loadRecordsForAccount: skip invalid row id=$dbId", error)
                }
            }
        }
        return loaded
    }

    /**
     * Replays any pending derived transaction in every record directory of the account, skipping
     * plain files and the temp staging directory; a null listFiles result becomes an empty list.
     */
    fun recoverAccount(accountId: String) {
        getAccountDir(accountId).listFiles()
            .orEmpty()
            .asSequence()
            .filter(File::isDirectory)
            .filter { directory -> directory.name != "temp" }
            .forEach { recordDir ->
                NativeBridgeHandler(recordDir).recoverDerivedTransaction(::applyDerivedDatabaseRecoveryState)
            }
    }

    /**
     * Inverse of serializeValues; a null state means there is nothing to apply. The version must
     * equal the current constant and rowId must be positive, both enforced with require, and
     * values are rebuilt with their tagged types. When the state sets deleted_at to null, the row
     * id is also removed from removedRecordIds.
     */
    fun applyDerivedDatabaseRecoveryState(serialized: String?) {
        if (serialized == null) return
        val json = JSONObject(serialized)
        require(json.getInt("version") == DERIVED_DATABASE_RECOVERY_VERSION) {
            "Unsupported derived database recovery version"
        }
        val rowId = json.getLong("rowId")
        require(rowId > 0L) { "Invalid derived database recovery row" }
        val values = ContentValues()
        val items = json.getJSONArray("values")
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val key = item.getString("name")
            when (item.getString("type")) {
                "null" -> values.putNull(key)
                "string" -> values.put(key, item.getString("value"))
                "int" -> values.put(key, item.getInt("value"))
                "long" -> values.put(key, item.getLong("value"))
                "float" -> values.put(key, item.getDouble("value").toFloat())
                "double" -> values.put(key, item.getDouble("value"))
                "boolean" -> values.put(key, item.getBoolean("value"))
                else -> throw IllegalArgumentException("Unsupported derived database recovery value")
            }
        }
        // The update runs in a transaction so a count other than one is rolled back: check throws
        // before setTransactionSuccessful, and endTransaction in finally then discards the change.
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            val changed = db.update(
                "photo_records",
                values,
                "",
                arrayOf(rowId.toString())
            )
            check(changed == 1) { "Failed to update derived asset database state" }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // containsKey is needed because get returns null both for an explicit null and for an
        // absent key; only an explicit null counts as clearing the deletion.
        if (values.containsKey("deleted_at") &&
            values.get("deleted_at") == null
        ) {
            synchronized(lock) { removedRecordIds.remove(rowId) }
        }
    }

    /**
     * Validates the assets, gathers the file set, serializes the row update, and gives both to
     * NativeBridgeHandler under lock along with the recovery applier and a callback that applies
     * this commit's own state. Success ends the Tracer span; failure tags it rollback_failed when
     * the message mentions restore and commit_failed otherwise, logs, and returns false.
     */
    fun commitDerivedAssets(
        item: PhotoRow, assets: DerivedAssetCommit,
        relightPng: ByteArray?, extraFiles: LinkedHashMap<String, ByteArray?>,
        values: ContentValues
    ): Boolean {
        val accountId = item.accountId
        val accountDir = getRecordDir(item.rowId, item.capturedAt, accountId)
        val trace = Tracer.begin(
            CreativeSpecs.DERIVE_SPEC,
            EventAttributeSupplier(21)
        )
        return try {
            validateAssets(assets, relightPng)
            if (!accountDir.exists() && !accountDir.mkdirs()) {
                throw IOException("Failed to create record directory")
            }
            val files = linkedMapOf<String, ByteArray?>()
            files["creative_v2.json"] = assets.creativeV2Json
            files["modified.jpg"] = assets.modifiedJpeg
            files["thumb.jpg"] = assets.thumbnailJpeg
            if (relightPng != null) files["relight.png"] = relightPng
            // putAll runs last, so extraFiles entries replace standard ones with the same name,
            // and the LinkedHashMap keeps the insertion order for the bridge; a null value is
            // passed through to the bridge unchanged.
            files.putAll(extraFiles)
            val serializedState = serializeValues(item.rowId, values)
            synchronized(lock) {
                NativeBridgeHandler(accountDir).commitDerivedAssets(
                    files,
                    serializedState,
                    ::applyDerivedDatabaseRecoveryState,
                    { applyDerivedDatabaseRecoveryState(serializedState) }
                )
            }
            trace.finish()
            true
        } catch (error: Throwable) {
            val message = error.message
            trace.fail(if (message != null && message.contains("restore")) "rollback_failed" else "commit_failed")
            Logger.error(TAG, "commit derived assets failed", error)
            false
        }
    }

    /**
     * Hard delete whatever deleted_at holds: removes the directory when the row exists, then the
     * row, then the id from removedRecordIds. Directory failures are only logged, so files can
     * remain after their row is gone.
     */
    @Synchronized
    fun deleteRecord(recordId: String) {
        val dbId = parseRecordId(recordId)
        if (dbId == null) {
            Logger.warn(TAG, "delete ignored invalid recordId: $recordId")
            return
        }
        queryRecordById(dbId)?.let { row ->
            deleteRecursively(getRecordDir(row.rowId, row.capturedAt, row.accountId))
        }
        dbHelper.writableDatabase.delete(
            "photo_records",
            "",
            arrayOf(dbId.toString())
        )
        synchronized(lock) {
            removedRecordIds.remove(dbId)
        }
    }

    /**
     * Soft delete that stamps deleted_at with the current time. Rows already carrying any
     * deleted_at, including unpublished captures at Long.MAX_VALUE, are refused with false.
     */
    @Synchronized
    fun moveToRecentlyDeleted(recordId: String): Boolean {
        val dbId = parseRecordId(recordId)
        if (dbId == null) {
            Logger.warn(TAG, "moveToRecentlyDeleted ignored invalid recordId: $recordId")
            return false
        }

        val row = queryRecordById(dbId) ?: return false
        if (row.deletedAt != null) {
            Logger.warn(TAG, "moveToRecentlyDeleted ignored already deleted recordId: $recordId")
            return false
        }

        return try {
            val deletedAt = System.currentTimeMillis()
            val values = ContentValues().apply {
                put("deleted_at", deletedAt)
            }
            dbHelper.writableDatabase.update(
                "photo_records",
                values,
                "",
                arrayOf(row.rowId.toString())
            )
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "moveToRecentlyDeleted failed: $recordId", error)
            false
        }
    }

    /**
     * Clears deleted_at for a soft-deleted row; live rows and unpublished captures return false,
     * so restore cannot publish a pending capture.
     */
    @Synchronized
    fun restoreRecord(recordId: String): Boolean {
        val dbId = parseRecordId(recordId)
        val row = dbId?.let(::queryRecordById)
        val deletedAt = row?.deletedAt
        if (row == null || deletedAt == null || deletedAt == Long.MAX_VALUE) return false
        return try {
            val values = ContentValues().apply { putNull("deleted_at") }
            dbHelper.writableDatabase.update(
                "photo_records",
                values,
                "",
                arrayOf(row.rowId.toString())
            )
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "restoreRecentlyDeleted failed: $recordId", error)
            false
        }
    }

    /**
     * Only rows with some deleted_at, including unpublished captures, can be purged; success is
     * judged by the directory being gone, not by the row delete.
     */
    @Synchronized
    fun purgeRecord(recordId: String): Boolean {
        val dbId = parseRecordId(recordId)
        val row = dbId?.let(::queryRecordById)
        if (row == null || row.deletedAt == null) return false
        val recordDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        deleteRecursively(recordDir)
        deleteRowById(row.rowId)
        return !recordDir.exists()
    }

    /**
     * Replays any pending transaction under lock before reading, so the bytes come from a finished
     * commit rather than a half-applied one.
     */
    @Synchronized
    fun loadCreativeV2Json(recordId: String): ByteArray? {
        val row = findRecord(recordId) ?: return null
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        synchronized(lock) {
            NativeBridgeHandler(accountDir).recoverDerivedTransaction(::applyDerivedDatabaseRecoveryState)
            val file = File(accountDir, "creative_v2.json").takeIf { candidate -> candidate.isFile }
            return file?.readBytes()
        }
    }

    /**
     * Returns the first positive value in this order: timemark_date_millis from modified.json, the
     * same key from last_relight_params.json, camera_timestamp_millis from orig.json, and finally
     * the row's modified_at. A malformed JSON file throws instead of being skipped, and an unknown
     * record throws IllegalArgumentException.
     */
    @Synchronized
    fun getTimemarkDateMillis(recordId: String): Long {
        val row = findRecord(recordId) ?: throw IllegalArgumentException("Missing photo")
        val recordDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        for (name in listOf("modified.json", "last_relight_params.json", "orig.json")) {
            val file = File(recordDir, name)
            if (file.isFile) {
                val millis = JSONObject(file.readText())
                    .optLong(if (name == "orig.json") "camera_timestamp_millis" else "timemark_date_millis", 0L)
                if (millis > 0L) {
                    return millis
                }
            }
        }
        return row.modifiedAt
    }

    /**
     * Holds the instance monitor explicitly for lookup and commit, and returns false for an
     * unknown record. The commit stores the relight PNG and params, gives modified.json a null
     * entry for the bridge, and zeroes effect_id and frame_id while leaving timemark_id unchanged.
     */
    fun saveRelightResult(
        recordId: String,
        relightPng: ByteArray,
        assets: DerivedAssetCommit,
        params: JSONObject
    ): Boolean {
        synchronized(this) {
            val row = findRecord(recordId)
            if (row != null) {
                val extras = linkedMapOf<String, ByteArray?>(
                    "last_relight_params.json" to params.toString().toByteArray(Charsets.UTF_8),
                    "modified.json" to null
                )
                val values = ContentValues().apply {
                    put("modified_at", System.currentTimeMillis())
                    put("effect_id", 0)
                    put("frame_id", 0)
                }
                return commitDerivedAssets(
                    item = row,
                    assets = assets,
                    relightPng = relightPng,
                    extraFiles = extras,
                    values = values
                )
            }
        }
        return false
    }

    /**
     * Unlike completeCameraFilterOutput, this always overwrites modified.jpg and thumb.jpg,
     * records the output format as deferred because no bytes reach buildModifiedJson, and stamps
     * the current time instead of keeping an existing modified_at.
     */
    @Synchronized
    fun saveCameraFilterPreview(
        recordId: String,
        modifiedJpgBytes: ByteArray,
        thumbJpgBytes: ByteArray,
        params: JSONObject
    ): Boolean {
        val row = findRecord(recordId) ?: return false
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        if (!accountDir.exists() && !accountDir.mkdirs()) {
            Logger.error(TAG, "saveCameraFilterPreview failed to create dir: ${accountDir.absolutePath}")
            return false
        }
        return try {
            val now = System.currentTimeMillis()
            val thumbBytes = thumbJpgBytes.takeIf { bytes -> bytes.isNotEmpty() } ?: makeThumbnail(modifiedJpgBytes)
            val modified = buildModifiedJson(row, params, now, null)
            writeFileAtomically(File(accountDir, "modified.jpg"), modifiedJpgBytes)
            writeFileAtomically(File(accountDir, "thumb.jpg"), thumbBytes)
            writeUtf8File(File(accountDir, "modified.json"), modified)
            touchRecord(row.rowId, now, clearDecoration = false, keepTimemark = false)
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "saveCameraFilterPreview failed: $recordId", error)
            false
        }
    }

    /**
     * dateFlagType is stored as timemark_id. With dateFlagType 0 and no creative.json the
     * decoration is removed: modified.jpg and modified.json are deleted and thumb.jpg is
     * regenerated from the best remaining base; otherwise jpgBytes become modified.jpg with a new
     * thumbnail and modified.json. Both paths update the decoration columns, keep the existing
     * effect_id, and notify listeners.
     */
    @Synchronized
    fun saveDecoratedImage(
        recordId: String,
        jpgBytes: ByteArray,
        params: JSONObject,
        dateFlagType: Int,
        frameId: Int
    ): Boolean {
        val row = findRecord(recordId)
        if (row == null) return false
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        if (!accountDir.exists() && !accountDir.mkdirs()) {
            Logger.error(TAG, "saveDecoratedImage failed to create dir: ${accountDir.absolutePath}")
            return false
        }
        return try {
            val now = System.currentTimeMillis()
            val modified = JSONObject(params.toString()).put("modified_at", now).put("source_id", row.rowId)
            if (dateFlagType == 0 && !File(accountDir, "creative.json").isFile) {
                deleteFileIfExists(File(accountDir, "modified.jpg"))
                deleteFileIfExists(File(accountDir, "modified.json"))
                // allowFinal=false lets the search fall back to base images, and since
                // modified.jpg was just deleted it reaches the originals whenever no relight or
                // filter output is valid; a null result leaves the old thumb.jpg in place.
                val source = findPreviewImage(accountDir, allowFinal = false, allowCreative = false)
                if (source != null) {
                    val selection = PolaroidImageSelection(
                        file = source,
                        mirrorHorizontal = row.lrMirror == 1 &&
                            (RelightSupport.isOriginalImageFile(source) ||
                                source.name == "")
                    )
                    // The bitmap is recycled in finally so its pixels are freed even when encoding
                    // or writing throws.
                    val bmp = ImageUtils.loadSelectionBitmap(selection, 2048)
                    try {
                        writeFileAtomically(
                            File(accountDir, "thumb.jpg"),
                            CameraUtils.encodeThumbnail(bmp)
                        )
                    } finally {
                        bmp.recycle()
                    }
                }
            } else {
                writeFileAtomically(File(accountDir, "modified.jpg"), jpgBytes)
                writeFileAtomically(File(accountDir, "thumb.jpg"), makeThumbnail(jpgBytes))
                writeUtf8File(File(accountDir, "modified.json"), modified.toString())
            }
            updateDecorationFields(row.rowId, now, dateFlagType, row.effectId, frameId)
            notifyRecordUpdated(row.rowId)
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "saveDecoratedImage failed: $recordId", error)
            false
        }
    }

    /**
     * Writes modified.jpg and a new thumbnail, writes creative.jpg only when creative.json exists,
     * stores params as last_relight_params.json, deletes modified.json, and zeroes effect_id and
     * frame_id while keeping timemark_id. clearCreative runs after the write, so with
     * writeCreative and clearCreative both set the new creative.jpg is deleted again.
     */
    fun saveDerivedImage(
        recordId: String,
        jpgBytes: ByteArray,
        params: JSONObject,
        writeCreative: Boolean,
        creativeJpgBytes: ByteArray?,
        clearCreative: Boolean
    ): Boolean {
        val row = findRecord(recordId) ?: return false
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        if (!accountDir.exists() && !accountDir.mkdirs()) {
            Logger.error(TAG, "saveDerivedImage failed to create dir: ${accountDir.absolutePath}")
            return false
        }
        return try {
            val now = System.currentTimeMillis()
            val relightParams = JSONObject(params.toString())
            writeFileAtomically(File(accountDir, "modified.jpg"), jpgBytes)
            writeFileAtomically(File(accountDir, "thumb.jpg"), makeThumbnail(jpgBytes))
            if (writeCreative && File(accountDir, "creative.json").isFile) {
                writeFileAtomically(File(accountDir, "creative.jpg"), creativeJpgBytes ?: jpgBytes)
            }
            writeUtf8File(File(accountDir, "last_relight_params.json"), relightParams.toString())
            deleteFileIfExists(File(accountDir, "modified.json"))
            touchRecord(row.rowId, now, clearDecoration = true, keepTimemark = true)
            if (clearCreative) {
                deleteFileIfExists(File(accountDir, "creative.jpg"))
            }
            notifyRecordUpdated(row.rowId)
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "saveDerivedImage failed: $recordId", error)
            false
        }
    }

    /**
     * Goes through the recoverable commit path: modified.json is replaced by a small operation
     * record, and the row's modified_at, timemark_id, frame_id and a zero effect_id change in the
     * same commit.
     */
    @Synchronized
    fun saveDecorationEdit(
        recordId: String,
        assets: DerivedAssetCommit,
        timemarkId: Int,
        timemarkDate: Long,
        frameId: Int
    ): Boolean {
        val row = findRecord(recordId)
        if (row == null) return false
        val params = JSONObject()
            .put("operation", "photo_decoration_edit")
            .put("timemark_id", timemarkId)
            .put("timemark_date_millis", timemarkDate)
            .put("frame_id", frameId)
            .toString().toByteArray(Charsets.UTF_8)
        val extras = linkedMapOf<String, ByteArray?>()
        extras["modified.json"] = params
        val values = ContentValues().apply {
            put("modified_at", System.currentTimeMillis())
            put("timemark_id", timemarkId)
            put("effect_id", 0)
            put("frame_id", frameId)
        }
        return commitDerivedAssets(
            item = row,
            assets = assets,
            relightPng = null,
            extraFiles = extras,
            values = values
        )
    }

    /**
     * Only for source 0 rows. It always commits the assets with a new modified_at and publishes an
     * unpublished capture by nulling deleted_at, which on replay also drops its id from
     * removedRecordIds. A positive timestampMillis also needs orig.json, returning false with
     * nothing committed when it is missing, and then writes camera_timestamp_millis into it and
     * sets timemark_id to 1.
     */
    @Synchronized
    fun setCameraTimestamp(
        recordId: String,
        assets: DerivedAssetCommit,
        timestampMillis: Long
    ): Boolean {
        val row = findRecord(recordId)
        if (row == null || row.source != 0) return false
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        val extras = LinkedHashMap<String, ByteArray?>()
        val values = ContentValues().apply {
            put("modified_at", System.currentTimeMillis())
            if (row.deletedAt == Long.MAX_VALUE) {
                putNull("deleted_at")
            }
        }
        if (timestampMillis > 0L) {
            val originalJson = File(accountDir, "orig.json").takeIf(File::isFile) ?: return false
            val updated = JSONObject(originalJson.readText())
                .put("camera_timestamp_millis", timestampMillis)
                .toString().toByteArray(Charsets.UTF_8)
            extras["orig.json"] = updated
            values.put("timemark_id", 1)
        }
        return commitDerivedAssets(
            item = row,
            assets = assets,
            relightPng = null,
            extraFiles = extras,
            values = values
        )
    }

    /**
     * Gives the row as stored, with no recovery replay and no file lookups, unlike getRecord.
     */
    @Synchronized
    fun getRecordSnapshot(recordId: String): PhotoRow? {
        return findRecord(recordId)?.let { item ->
            PhotoRow(
                rowId = item.rowId,
                appVer = item.appVer,
                accountId = item.accountId,
                source = item.source,
                cameraMode = item.cameraMode,
                lrMirror = item.lrMirror,
                capturedAt = item.capturedAt,
                modifiedAt = item.modifiedAt,
                deletedAt = item.deletedAt,
                relightMaterialModel = item.relightMaterialModel,
                faceParseVer = item.faceParseVer,
                timemarkId = item.timemarkId,
                effectId = item.effectId,
                frameId = item.frameId
            )
        }
    }

    /**
     * Trims the name and refuses blank ones; the update count tells a missing record (0 rows,
     * false) from success.
     */
    @Synchronized
    fun updateRelightMaterialModel(recordId: String, graphName: String): Boolean {
        val dbId = parseRecordId(recordId) ?: return false
        val modelName = graphName.trim()
        if (modelName.isEmpty()) return false
        val values = ContentValues().apply {
            put("relight_material_model", modelName)
        }
        val changed = dbHelper.writableDatabase.update(
            "photo_records",
            values,
            "",
            arrayOf(dbId.toString())
        )
        if (changed <= 0) {
            Logger.warn(
                TAG,
                "updateRelightMaterialModel ignored missing record: recordId=$recordId, graphName=$modelName"
            )
            return false
        }
        Logger.info(
            TAG,
            "updateRelightMaterialModel: recordId=$recordId, graphName=$modelName"
        )
        return true
    }

    /**
     * Writes only filter_output.jpg and modified.json, leaving modified.jpg, thumb.jpg and the
     * row's modified_at as they were; a directory that cannot be created returns false without
     * logging.
     */
    @Synchronized
    fun saveCameraFilterBase(
        recordId: String,
        outputJpgBytes: ByteArray,
        paramsJson: JSONObject
    ): Boolean {
        val row = findRecord(recordId) ?: return false
        val accountDir = getRecordDir(row.rowId, row.capturedAt, row.accountId)
        if (!accountDir.exists() && !accountDir.mkdirs()) return false
        return try {
            requireJpeg(outputJpgBytes)
            val now = System.currentTimeMillis()
            writeFileAtomically(File(accountDir, "filter_output.jpg"), outputJpgBytes)
            writeUtf8File(File(accountDir, "modified.json"), buildModifiedJson(row, paramsJson, now, outputJpgBytes))
            true
        } catch (error: Throwable) {
            Logger.error(TAG, "save camera filter base failed", error)
            false
        }
    }

    fun deleteRowById(dbId: Long) {
        dbHelper.writableDatabase.delete(
            "photo_records",
            "",
            arrayOf(dbId.toString())
        )
    }

    /**
     * Inserts inside a transaction that finally always ends; insertOrThrow throws on a failed
     * insert instead of returning -1. source and lr_mirror are normalized here again with the same
     * rules as insertCapturedPhoto, and the returned id names the record directory.
     */
    fun insertRow(
        accountId: String,
        source: Int,
        cameraMode: String,
        lrMirror: Int,
        capturedAt: Long,
        deletedAt: Long?
    ): Long {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("", 83)
                put("account_id", accountId)
                put("source", if (source == 1) 1 else 0)
                put("camera_mode", cameraMode)
                put("lr_mirror", if (source != 1 && lrMirror == 1) 1 else 0)
                put("captured_at", capturedAt)
                put("modified_at", capturedAt)
                if (deletedAt == null) {
                    putNull("deleted_at")
                } else {
                    put("deleted_at", deletedAt)
                }
                putNull("relight_material_model")
                put("face_parse_ver", 0)
                put("timemark_id", 0)
                put("effect_id", 0)
                put("frame_id", 0)
            }
            val rowId = db.insertOrThrow("photo_records", null, values)
            db.setTransactionSuccessful()
            return rowId
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Sets all four columns unconditionally, unlike touchRecord, which changes decoration columns
     * only when asked.
     */
    fun updateDecorationFields(
        dbId: Long,
        modifiedAt: Long,
        timemarkId: Int,
        effectId: Int,
        frameId: Int
    ) {
        val values = ContentValues().apply {
            put("modified_at", modifiedAt)
            put("timemark_id", timemarkId)
            put("effect_id", effectId)
            put("frame_id", frameId)
        }
        dbHelper.writableDatabase.update(
            "photo_records",
            values,
            "",
            arrayOf(dbId.toString())
        )
    }

    /**
     * clearDecoration=false only updates modified_at; true also zeroes effect_id and frame_id, and
     * timemark_id too unless keepTimemark. Example: (false, false) changes one column, (true,
     * true) changes three and (true, false) four.
     */
    fun touchRecord(dbId: Long, modifiedAt: Long, clearDecoration: Boolean, keepTimemark: Boolean) {
        val values = ContentValues().apply {
            put("modified_at", modifiedAt)
            if (clearDecoration) {
                if (!keepTimemark) {
                    put("timemark_id", 0)
                }
                put("effect_id", 0)
                put("frame_id", 0)
            }
        }
        dbHelper.writableDatabase.update(
            "photo_records",
            values,
            "",
            arrayOf(dbId.toString())
        )
    }

    /**
     * Blank account ids map to _default; others are URL-encoded so a '/' cannot create nested
     * folders, for example "a/b" becomes "a%2Fb". The directory is created when needed, and
     * failure throws IOException.
     */
    fun getAccountDir(accountId: String): File {
        val encoded = URLEncoder.encode(
            if (accountId.isBlank()) "_default" else accountId,
            Charsets.UTF_8.name()
        )
        val accountDir = File(rootDir, encoded.ifBlank { "_default" })
        if (!accountDir.exists() && !accountDir.mkdirs()) {
            throw IOException("Failed to create account dir: ${accountDir.absolutePath}")
        }
        return accountDir
    }

    /**
     * The expected name is the formatted id followed by the formatted capture time. When that
     * directory is missing, any entry in the account directory whose name starts with the id part
     * is used instead, picking the oldest lastModified, then the smallest suffix, then the full
     * name, so a directory named with a different timestamp is still found. With no match the
     * expected path is returned without being created.
     */
    fun getRecordDir(dbId: Long, timestampMillis: Long, accountId: String): File {
        val accountDir = getAccountDir(accountId)
        val targetDir = File(
            accountDir,
            ImageFileUtils.formatImageName(dbId) +
                ImageFileUtils.timestampFormatter.format(Instant.ofEpochMilli(timestampMillis))
        )
        if (!targetDir.exists()) {
            val prefix = ImageFileUtils.formatImageName(dbId)
            val candidates = accountDir.listFiles(FilenameFilter { _, entryName ->
                entryName.startsWith(prefix)
            }) ?: emptyArray()
            val match = candidates.minWithOrNull(
                compareBy<File> { dir -> dir.lastModified() }
                    .thenBy { dir -> dir.name.substringAfter(prefix, "") }
                    .thenBy { dir -> dir.name }
            )
            if (match != null) return match
        }
        return targetDir
    }

    /**
     * Returns cameraCategory from orig.json, else a field of its camera_mode object, or null when
     * both are blank, the file is missing, or parsing fails, which is logged.
     */
    fun readCameraCategory(accountDir: File): String? {
        val origJsonFile = File(accountDir, "orig.json")
        if (!origJsonFile.exists()) return null
        return try {
            val json = JSONObject(origJsonFile.readText())
            json.optString("cameraCategory").ifBlank {
                json.optJSONObject("camera_mode")
                    ?.optString("")
                    .orEmpty()
                    .ifBlank { null }
            }
        } catch (error: Throwable) {
            Logger.log(5, TAG, "readCameraCategory failed: ${origJsonFile.absolutePath}", error)
            null
        }
    }

}
