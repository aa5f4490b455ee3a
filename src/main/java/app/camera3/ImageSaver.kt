package app.camera3

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import app.camera6.CameraModeRuntimeState
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Image saving helpers of the camera screens: encoding and rotating bitmaps, reading picked
 * images, writing encoded JPEG and PNG files into the system album (Pictures/LumaQ), and the
 * in-flight state that other screens wait on.
 */
object ImageSaver {
    /** Records whose save is still running; PolaroidWatermarkEditActivity waits for them. */
    private val pendingRecords: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Records whose filter output (the relight negative) is still being rendered. */
    private val pendingNegatives: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Filter archive writes in flight, keyed by path; FilterArchiveTask removes its entry. */
    @JvmField
    val inFlightArchives = ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun isPendingRecord(recordId: String): Boolean = pendingRecords.contains(recordId)

    @JvmStatic
    fun isNegativePending(recordId: String): Boolean = pendingNegatives.contains(recordId)

    @JvmStatic
    fun encodeJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw IOException("JPEG encode failed")
        }
        return out.toByteArray()
    }

    @JvmStatic
    fun encodeJpeg95(bitmap: Bitmap): ByteArray = encodeJpeg(bitmap, 95)

    @JvmStatic
    fun compressJpeg(bitmap: Bitmap): ByteArray = encodeJpeg(bitmap, 95)

    /** Reads the whole content of a picked image; an unreadable Uri throws IOException. */
    @JvmStatic
    fun readUriBytes(context: Context, uri: Uri): ByteArray =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Unable to open $uri")

    /** The picked file's display name, else the Uri's last path segment ("" when it has none). */
    @JvmStatic
    fun queryDisplayName(context: Context, uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: ""

    /** The clockwise rotation in degrees that the EXIF orientation of the JPEG asks for. */
    @JvmStatic
    fun readExifOrientation(bytes: ByteArray): Int =
        ExifInterface(ByteArrayInputStream(bytes)).rotationDegrees

    /** Rotates clockwise by degrees and mirrors horizontally if asked; 0 without mirror returns the input. */
    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, degrees: Int, mirror: Boolean): Bitmap {
        if (degrees % 360 == 0 && !mirror) return bitmap
        val matrix = Matrix()
        if (mirror) matrix.postScale(-1f, 1f)
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Stores an imported or captured JPEG as a new album record (PolaroidRecordStore.insertCapturedPhoto)
     * with its mode, rotations, source size and metadata in the record's params. The record and its
     * filter output stay pending until markReady and writeProcessingMetadata (or clearPending).
     */
    @JvmStatic
    fun saveCapture(
        context: Context, jpeg: ByteArray, state: CameraModeRuntimeState, isFrontCamera: Boolean, mirror: Boolean,
        displayDegrees: Int, exifDegrees: Int, sourceByteCount: Int, width: Int, height: Int, source: String,
        rawDng: ByteArray?, extraMetadata: Map<String, String>?, renderMetadata: Map<String, *>?, temporary: Boolean,
    ): PolaroidRecord {
        val params = filterPreviewMetadata(state, renderMetadata ?: emptyMap<String, Any?>())
            .put("front_camera", isFrontCamera)
            .put("display_rotation", displayDegrees)
            .put("exif_rotation", exifDegrees)
            .put("source_bytes", sourceByteCount)
            .put("source_width", width)
            .put("source_height", height)
            .put("source", source)
            .put("is_raw", rawDng != null)
        if (extraMetadata != null) params.put("capture_metadata", JSONObject(extraMetadata))
        return PolaroidRecordStore(context).insertCapturedPhoto(jpeg, state.definition.id, params, 0, if (mirror) 1 else 0, temporary)
            .also { pendingRecords.add(it.id); pendingNegatives.add(it.id) }
    }

    /** The params of a record's filter output: mode, output ratio, LUT and the render's metadata. */
    @JvmStatic
    fun filterPreviewMetadata(state: CameraModeRuntimeState, renderMetadata: Map<String, *>): JSONObject =
        JSONObject()
            .put("camera_mode_id", state.definition.id)
            .put("output_ratio", state.outputRatio.id)
            .put("lut_id", state.lut?.id)
            .put("render_metadata", JSONObject(renderMetadata))

    /** Writes the record's filter output (preview and thumbnail JPEGs) with its params; it is then no longer pending. */
    @JvmStatic
    fun writeProcessingMetadata(
        context: Context, recordId: String, renderMetadata: Map<String, *>, state: CameraModeRuntimeState,
        isFrontCamera: Boolean, previewJpeg: ByteArray, thumbJpeg: ByteArray,
    ): Boolean = PolaroidRecordStore(context).completeCameraFilterOutput(
        recordId, previewJpeg, thumbJpeg, filterPreviewMetadata(state, renderMetadata).put("front_camera", isFrontCamera),
    ).also { pendingNegatives.remove(recordId) }

    /** The new record is complete: it is no longer pending, and album listeners are told of it. */
    @JvmStatic
    fun markReady(store: PolaroidRecordStore, recordId: String) {
        pendingRecords.remove(recordId)
        store.notifyRecordUpdated(recordId.toLong())
    }

    /** A failed save deleted its record: nothing waits on it any more. */
    @JvmStatic
    fun clearPending(recordId: String) {
        pendingRecords.remove(recordId)
        pendingNegatives.remove(recordId)
    }

    @JvmStatic
    fun resolveUri(context: Context, record: PolaroidRecord): Uri = Uri.fromFile(File(record.originalImagePath))

    /** The system-album copy of a saved image; the callers give no further extras. */
    @JvmStatic
    fun exportToSystemAlbum(context: Context, jpeg: ByteArray, displayName: String, location: Location?, vararg extras: Any?): Uri? =
        writeEncodedJpegToGallery(context, jpeg, displayName, location)

    @JvmStatic
    fun writeEncodedPngToGallery(context: Context, bytes: ByteArray, displayName: String): Uri? =
        writeToGallery(context, bytes, displayName, "image/png")

    /** Writes the JPEG as is; a location, when given, is stored in its EXIF GPS tags. */
    @JvmStatic
    fun writeEncodedJpegToGallery(context: Context, bytes: ByteArray, displayName: String, location: Location?): Uri? {
        val uri = writeToGallery(context, bytes, displayName, "image/jpeg") ?: return null
        if (location != null) {
            context.contentResolver.openFileDescriptor(uri, "rw")?.use { descriptor ->
                val exif = ExifInterface(descriptor.fileDescriptor)
                exif.setGpsInfo(location)
                exif.saveAttributes()
            }
        }
        return uri
    }

    private fun writeToGallery(context: Context, bytes: ByteArray, displayName: String, mimeType: String): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LumaQ")
            // Hidden from other apps until the bytes are written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LumaQ")
            dir.mkdirs()
            val extension = if (mimeType == "image/png") ".png" else ".jpg"
            val name = if (displayName.contains('.')) displayName else displayName + extension
            @Suppress("DEPRECATION")
            values.put(MediaStore.MediaColumns.DATA, File(dir, name).absolutePath)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("Unable to open $uri")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            return uri
        } catch (e: IOException) {
            // A failed write leaves no half-written entry behind.
            resolver.delete(uri, null, null)
            throw e
        }
    }
}
