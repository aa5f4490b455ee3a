/*
 * Holds stateless helpers for camera and album code: deciding how a mode-selection apply ends,
 * mapping rotation to a hint orientation, classifying network failures, validating URLs and strict
 * JSON members, parsing the play-material catalog, collecting device and photo properties,
 * applying a colour LUT and saving a JPEG, and styling camera controls. Catalog parsing runs
 * top-down through the private JSONObject extensions at the bottom, which throw
 * IllegalArgumentException on any type or shape mismatch, so one bad node rejects the whole
 * catalog. buildDeviceProperties calls readMemoryStats and readPhotoSnapshot before assembling its
 * map. Nothing is kept between calls; only preferences, system services and views are read or
 * written.
 */
package app.album2

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraApiErrorType
import ai.ellalin.network.camera.CameraApiException
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import animal.collage.snapshot.CreativeSnapshotCodecRegistry
import animal.collage.snapshot.CreativeSerializer
import animal.collage.snapshot.CreativeVersionKey
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PlayMaterialCategory
import pelnerex.gallery.PlayMaterialPlay
import pelnerex.gallery.PlayMaterialTheme
import pelnerex.gallery.PlayMaterialsCatalog
import app.analytics.AnalyticsTracker
import app.analytics.MemorySnapshot
import app.analytics.PhotoSnapshot
import app.camera6.CameraModeSelectionTerminalDecision
import app.camera6.CameraViewHolder
import app.camera6.DelayedAction
import app.camera6.HintVariant
import app.camera6.PreviewResult
import app.camera6.SelectionStatus
import app.camera6.SensorInfo
import app.camera6.MainPagePreviewSwipeHintOrientation
import app.color.ColorLutProcessor
import app.prefs.SharedPrefsCache
import com.google.gson.JsonObject
import gpu.raw.GpuDngDevelopHelper
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.Locale
import javax.net.ssl.SSLException
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object CameraUtils {
    /**
     * Maps the apply status to a terminal decision: APPLIED commits without restoring, FAILED
     * rolls back and restores the committed state, and INTERRUPTED depends on the preview result.
     * The when is used as an expression without else, so a new ApplyStatus constant stops this
     * compiling until it gets a branch.
     */
    fun resolveApplyResult(
        applyStatus: SensorInfo.ApplyStatus,
        previewResult: PreviewResult,
    ): CameraModeSelectionTerminalDecision =
        when (applyStatus) {
            SensorInfo.ApplyStatus.APPLIED -> CameraModeSelectionTerminalDecision(
                selectionOutcome = SelectionStatus.COMMITTED,
                shouldRestoreCommittedState = false,
            )

            SensorInfo.ApplyStatus.FAILED -> CameraModeSelectionTerminalDecision(
                selectionOutcome = SelectionStatus.ROLLED_BACK,
                shouldRestoreCommittedState = true,
            )

            // An interruption whose preview was CANCELLED counts as superseded and leaves the
            // state alone; any other preview result rolls back and asks for the committed state to
            // be restored.
            SensorInfo.ApplyStatus.INTERRUPTED -> CameraModeSelectionTerminalDecision(
                selectionOutcome = if (previewResult == PreviewResult.CANCELLED) {
                    SelectionStatus.SUPERSEDED
                } else {
                    SelectionStatus.ROLLED_BACK
                },
                shouldRestoreCommittedState = previewResult != PreviewResult.CANCELLED,
            )
        }

    /**
     * Normalises any integer into 0..359 first, so negative and oversized angles match alike: -90
     * gives ((-90 % 360) + 360) % 360 = 270, and 450 gives 90. Only exact right angles are
     * matched; any other value, such as 45, falls to portrait at 0f.
     */
    fun rotationToOrientation(rotationDegrees: Int): MainPagePreviewSwipeHintOrientation =
        when (((rotationDegrees % 360) + 360) % 360) {
            90 -> MainPagePreviewSwipeHintOrientation(HintVariant.LANDSCAPE, 90f)
            270 -> MainPagePreviewSwipeHintOrientation(HintVariant.LANDSCAPE, 270f)
            180 -> MainPagePreviewSwipeHintOrientation(HintVariant.PORTRAIT, 180f)
            else -> MainPagePreviewSwipeHintOrientation(HintVariant.PORTRAIT, 0f)
        }

    // Walks the cause chain, at most 16 levels deep.
    @JvmStatic
    fun isNetworkError(throwable: Throwable?): Boolean {
        // A null argument returns false straight away. Otherwise the first link that is either a
        // connectivity-typed CameraApiException or one of the listed socket or TLS exceptions
        // returns true.
        var current = throwable
        var depth = 0
        // The depth cap also ends longer cycles, such as A caused by B caused by A, which the
        // self-reference check below cannot see.
        while (current != null && depth < 16) {
            // A CameraApiException of any other type does not end the walk; its cause is still
            // examined.
            if (current is CameraApiException) {
                when (current.type) {
                    CameraApiErrorType.NO_NETWORK,
                    CameraApiErrorType.DNS_FAILURE,
                    CameraApiErrorType.TIMEOUT,
                    CameraApiErrorType.TLS_FAILURE,
                    -> return true
                    else -> Unit
                }
            }
            // The is checks match subclasses too, so for example an SSLHandshakeException counts
            // as an SSLException.
            if (
                current is NoRouteToHostException ||
                current is ConnectException ||
                current is SocketTimeoutException ||
                current is UnknownHostException ||
                current is SSLException
            ) {
                return true
            }
            val next = current.cause
            // Stops on a throwable that names itself as its cause instead of revisiting it until
            // the depth limit.
            if (next === current) {
                break
            }
            current = next
            depth++
        }
        return false
    }

    fun sanitizeHttpsUrl(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) {
            return ""
        }
        val uri = runCatching { URI(raw) }.getOrNull() ?: return ""
        // A relative reference has a null scheme; the nullable equals extension returns false for
        // it, so it is rejected.
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) {
            return ""
        }
        return if (runCatching { uri.toURL() }.isSuccess) raw else ""
    }

    /**
     * Reports total and available RAM in whole mebibytes; if the service is missing or is not an
     * ActivityManager, both values are 0. Division truncates, so 8,000,000,000 bytes gives 7629.
     */
    fun readMemoryStats(context: Context): MemorySnapshot {
        val activityManager =
            context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return MemorySnapshot(0, 0)
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        // Clamping to the Int range before toInt makes an oversized value become Int.MAX_VALUE
        // instead of wrapping.
        return MemorySnapshot(
            (info.totalMem / (1024 * 1024)).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            (info.availMem / (1024 * 1024)).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )
    }

    /**
     * Builds the property map from chip, memory and photo facts. result is treated as a directory
     * that readPhotoSnapshot probes; null gives width and height 0 and format unknown.
     */
    fun buildDeviceProperties(
        context: Context,
        result: File?,
    ): CreativeSnapshotCodecRegistry {
        val memory = readMemoryStats(context)
        val photoSnapshot = result.readPhotoSnapshot()
        // SOC_MODEL exists only from API 31 (S); older devices fall back to Build.HARDWARE, and a
        // blank value becomes unknown.
        val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MODEL
        } else {
            Build.HARDWARE
        }.trim().ifBlank { "unknown" }
        val socManufacturer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MANUFACTURER
        } else {
            ""
        }.trim()
        // When the manufacturer is blank, as it always is below API 31, the vendor is guessed from
        // substrings of the lowercased model. The branches are checked in order and the first
        // match wins; a model containing none of them gives unknown.
        val chipVendor = socManufacturer.ifBlank {
            val normalizedModel = socModel.lowercase(Locale.US)
            when {
                normalizedModel.contains("sm") || normalizedModel.contains("qcom") -> "Qualcomm"
                normalizedModel.contains("mt") || normalizedModel.contains("dimensity") -> "MediaTek"
                normalizedModel.contains("exynos") -> "Samsung"
                normalizedModel.contains("kirin") -> "HiSilicon"
                normalizedModel.contains("tensor") -> "Google"
                else -> "unknown"
            }
        }
        // The registry's map here holds the device properties (keys and values as the analytics
        // tracker builds them), which mergeEventProperties copies out.
        @Suppress("UNCHECKED_CAST")
        return CreativeSnapshotCodecRegistry(
            AnalyticsTracker.properties(
                "model_version", "managed",
                "chip_vendor", chipVendor,
                "chip_model", socModel,
                "device_total_memory_mb", memory.totalMemoryMb,
                "gpu_model", "unknown",
                "photo_width", photoSnapshot.width,
                "photo_height", photoSnapshot.height,
                "photo_format", photoSnapshot.format,
            ) as LinkedHashMap<CreativeVersionKey, CreativeSerializer>,
        )
    }

    /**
     * Applies a 3D LUT of side cubeSize to the bitmap and writes the result as a JPEG at quality
     * 95 to outputPath, replacing any existing file. The GPU path runs unless the enable_gpu_accel
     * preference in ai.lm.img_proc is set to false; its default is true.
     */
    fun applyLutAndSave(
        sourceBitmap: Bitmap,
        cube: FloatArray,
        cubeSize: Int,
        outputPath: String,
    ) {
        val applied = if (
            SharedPrefsCache.getBoolean(
                "ai.lm.img_proc",
                "enable_gpu_accel",
                true,
            )
        ) {
            GpuDngDevelopHelper.applyLut(
                sourceBitmap,
                cube,
                cubeSize,
            )
        } else {
            // The CPU path copies the raw pixel bytes into a heap array, hands that array to
            // ColorLutProcessor, then copies the same array into a new ARGB_8888 bitmap of the
            // source's size.
            val width = sourceBitmap.width
            val height = sourceBitmap.height
            val pixels = ByteBuffer.allocate(sourceBitmap.byteCount).apply {
                sourceBitmap.copyPixelsToBuffer(this)
            }.array()
            ColorLutProcessor.applyLut(
                pixels,
                cube,
                cubeSize,
            )
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                copyPixelsFromBuffer(ByteBuffer.wrap(pixels))
            }
        }
        // use closes the stream even when compress throws.
        FileOutputStream(File(outputPath)).use { output ->
            applied.compress(Bitmap.CompressFormat.JPEG, 95, output)
        }
    }

    /**
     * Returns 0 instead of Infinity or NaN when the divisor is within 1e-4 of zero. Otherwise
     * roundToInt rounds to nearest with ties toward positive infinity, so 5f/2f = 2.5 gives 3 and
     * -5f/2f = -2.5 gives -2; a NaN primary makes roundToInt throw.
     */
    fun safeDivideRound(
        primary: Float,
        secondary: Float,
    ): Int {
        if (abs(secondary) < 1e-4f) {
            return 0
        }
        return (primary / secondary).roundToInt()
    }

    /**
     * getStringMember and getIntMember throw this for every violation, so callers see the same
     * message whichever check failed.
     */
    fun invalidContractException(): IllegalArgumentException = IllegalArgumentException("invalid_campaign_contract")

    /**
     * Fails with duplicate_id when any value repeats. Comparison is exact, so "a" and "A" count as
     * different, and an empty list passes.
     */
    fun requireUniqueIds(ids: List<String>) {
        require(ids.toSet().size == ids.size) { "duplicate_id" }
    }

    /**
     * Accepts only a JSON string primitive, not a number or boolean, that is non-blank and has no
     * leading or trailing character at or below space. For example " a" and "" throw. The trim
     * predicate matches the rule of Java's String.trim, so control characters count as whitespace
     * too.
     */
    fun getStringMember(
        obj: JsonObject,
        key: String,
    ): String {
        val element = obj.get(key)
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            throw invalidContractException()
        }
        val value = element.asString
        if (value.trim { it <= ' ' }.isEmpty() || value != value.trim { it <= ' ' }) {
            throw invalidContractException()
        }
        return value
    }

    /**
     * Requires a JSON number whose text is a plain decimal integer with no leading zero, plus
     * sign, fraction or exponent, so 7 passes while 7.0, 07 or 1e3 fail. A value outside the Int
     * range, such as 2147483648, passes the pattern but makes toInt throw, and that is turned into
     * the contract exception.
     */
    fun getIntMember(
        obj: JsonObject,
        key: String,
    ): Int {
        val element = obj.get(key)
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            throw invalidContractException()
        }
        val raw = element.asString
        if (!raw.matches(Regex("-?(0|[1-9][0-9]*)"))) {
            throw invalidContractException()
        }
        return try {
            raw.toInt()
        } catch (_: NumberFormatException) {
            throw invalidContractException()
        }
    }

    /**
     * The envelope code must be SUCCESS, and data must be an object with schemaVersion 2, a
     * non-blank configVersion and a positive ttlSeconds. Malformed text throws JSONException and
     * every other violation throws IllegalArgumentException, so a partial catalog is never
     * returned.
     */
    fun parseCatalog(raw: String): PlayMaterialsCatalog {
        val response = JSONObject(raw)
        require(response.requireString("code") == "SUCCESS") { "catalog_status" }
        val data = response.opt("data") as? JSONObject ?: throw IllegalArgumentException("missing_object_data")
        val schemaVersion = data.requireInt("schemaVersion")
        val configVersion = data.requireString("configVersion")
        val ttlSeconds = data.requireInt("ttlSeconds")
        require(schemaVersion == 2 && configVersion.trim().isNotEmpty() && ttlSeconds > 0) { "catalog_header" }
        // Each level is parsed depth first, checked for unique ids within its parent, then sorted
        // by sort with id as tiebreaker. Plays themselves keep their input order.
        val plays = data.getArray("plays").toJsonObjectList().map { play ->
            val playId = play.getNonEmptyId("playId")
            val playName = play.readLocalizedName("playName", "playNameEn")
            val playVersion = play.requireInt("versionNo")
            require(playVersion > 0) { "play_version" }
            val categories = play.getArray("categories").toJsonObjectList().map { category ->
                val categoryId = category.getNonEmptyId("categoryId")
                val categoryName = category.readLocalizedName("categoryName", "categoryNameEn")
                val themes = category.getArray("themes").toJsonObjectList().map { theme ->
                    val themeId = theme.getNonEmptyId("themeId")
                    val themeName = theme.readLocalizedName("themeName", "themeNameEn")
                    val materials = theme.getArray("materials").toJsonObjectList().map { material ->
                        val materialId = material.getNonEmptyId("materialId")
                        val materialName = material.readLocalizedName("materialName", "materialNameEn")
                        val imageUrl = material.getHttpsUrl("imageUrl")
                        val width = material.optPositiveInt("width")
                        val height = material.optPositiveInt("height")
                        // Width and height go together: both must be absent or null, or both
                        // positive; one without the other fails.
                        require((width == null) == (height == null)) { "original_dimensions" }
                        // A missing or JSON null thumbnailUrl means no thumbnail; any other value
                        // must be an https URL.
                        val thumbnailUrl = if (!material.has("thumbnailUrl") || material.isNull("thumbnailUrl")) null else material.getHttpsUrl("thumbnailUrl")
                        val thumbWidth = material.optPositiveInt("thumbnailWidth")
                        val thumbHeight = material.optPositiveInt("thumbnailHeight")
                        require((thumbWidth == null) == (thumbHeight == null)) { "thumbnail_dimensions" }
                        // Thumbnail dimensions are allowed only alongside a thumbnail URL, while a
                        // URL without dimensions passes.
                        require(thumbnailUrl != null || thumbWidth == null) { "thumbnail_url" }
                        PlayMaterial(
                            id = materialId,
                            nameZh = materialName.first,
                            nameEn = materialName.second,
                            sort = material.requireInt("sort"),
                            imageUrl = imageUrl,
                            originalWidth = width,
                            originalHeight = height,
                            originalByteCount = material.optPositiveInt("size"),
                            thumbnailUrl = thumbnailUrl,
                            thumbnailWidth = thumbWidth,
                            thumbnailHeight = thumbHeight,
                        )
                    }.also { materials ->
                        requireUniqueIds(materials.map(PlayMaterial::id))
                    }
                    // Sorting is by sort, then id: materials (0,"c"), (1,"b") and (1,"a") end up
                    // ordered c, a, b.
                    PlayMaterialTheme(
                        id = themeId,
                        nameZh = themeName.first,
                        nameEn = themeName.second,
                        sort = theme.requireInt("sort"),
                        materials = materials.sortedWith(compareBy<PlayMaterial>({ it.sort }, { it.id })),
                    )
                }.also { themes ->
                    requireUniqueIds(themes.map(PlayMaterialTheme::id))
                }
                PlayMaterialCategory(
                    id = categoryId,
                    nameZh = categoryName.first,
                    nameEn = categoryName.second,
                    sort = category.requireInt("sort"),
                    themes = themes.sortedWith(compareBy<PlayMaterialTheme>({ it.sort }, { it.id })),
                )
            }.also { categories ->
                requireUniqueIds(categories.map(PlayMaterialCategory::id))
            }
            PlayMaterialPlay(
                id = playId,
                nameZh = playName.first,
                nameEn = playName.second,
                versionNo = playVersion,
                categories = categories.sortedWith(compareBy<PlayMaterialCategory>({ it.sort }, { it.id })),
            )
        }.also { parsedPlays ->
            requireUniqueIds(parsedPlays.map(PlayMaterialPlay::id))
        }
        return PlayMaterialsCatalog(
            schemaVersion = schemaVersion,
            configVersion = configVersion,
            ttlSeconds = ttlSeconds,
            plays = plays,
        )
    }

    /**
     * Adding 0.5 before truncating rounds positive results to nearest: 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28. A negative result truncates toward zero after the offset, so it does not
     * round the same way.
     */
    fun dpToPx(
        context: Context,
        value: Int,
    ): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Shows the icon when selected and the label otherwise. Alpha and background are set on every
     * call, replacing whatever the chip had before.
     */
    fun setChipState(
        chip: View,
        label: View,
        icon: ImageView,
        selected: Boolean,
    ) {
        chip.alpha = 1f
        chip.setBackgroundResource(R.drawable.bg_camera_control_chip)
        label.isVisible = !selected
        icon.isVisible = selected
    }

    /**
     * Clears the button background and tints the image with the app's pink colour resource when
     * selected, white otherwise.
     */
    fun tintButton(
        button: ImageButton,
        selected: Boolean,
    ) {
        button.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        button.setColorFilter(
            ContextCompat.getColor(
                button.context,
                if (selected) {
                    R.color.camera_figma_pink
                } else {
                    android.R.color.white
                },
            ),
        )
    }

    /**
     * Clamps kelvin to 1800..9800 before storing it on the pad. In two-axis mode the tint is
     * clamped to -50..50; otherwise the pad keeps its fixedTint and the tint argument is not
     * stored.
     */
    fun updateColorTemperatureLabel(
        holder: CameraViewHolder,
        kelvin: Int,
        tint: Int,
    ) {
        holder.colorTempPad.kelvin = kelvin.coerceIn(1800, 9800)
        holder.colorTempPad.tint =
            if (holder.colorTempPad.twoAxis) {
                tint.coerceIn(-50, 50)
            } else {
                holder.colorTempPad.fixedTint
            }
        // invalidate asks the pad to redraw with the new values.
        holder.colorTempPad.invalidate()
        holder.colorTempValue.text =
            if (holder.colorTempPad.twoAxis) {
                "${kelvin}K ${tint}"
            } else {
                "${kelvin}K"
            }
        // Posting queues the DelayedAction on the label's message queue, so it runs after this
        // call returns instead of inside it.
        holder.colorTempValue.post(DelayedAction(holder, 0))
    }

    /**
     * Both keys must be present as strings, but only one needs non-blank text. The pair is
     * returned as (name, nameEn), and callers store them as nameZh and nameEn.
     */
    private fun JSONObject.readLocalizedName(
        nameKey: String,
        nameEnKey: String,
    ): Pair<String, String> {
        val name = requireString(nameKey)
        val nameEn = requireString(nameEnKey)
        require(name.trim().isNotEmpty() || nameEn.trim().isNotEmpty()) { "empty_name" }
        return name to nameEn
    }

    /**
     * Rejects blank ids but returns the value untrimmed, so " a" and "a" are different ids for the
     * uniqueness checks.
     */
    private fun JSONObject.getNonEmptyId(key: String): String {
        val value = requireString(key)
        require(value.trim().isNotEmpty()) { "empty_id" }
        return value
    }

    // Accepts only integral JSON numbers that fit into an Int.
    private fun JSONObject.requireInt(key: String): Int {
        // org.json holds small integral numbers as Integer and larger ones as Long. A double such
        // as 3.0 or a numeric string such as "3" is neither, so it fails with missing_int_<key>.
        val value = opt(key)
        if (value is Int) {
            return value
        }
        if (value !is Long) {
            throw IllegalArgumentException("missing_int_$key")
        }
        val intValue = value.toInt()
        // The round trip fails for values outside the Int range: 3000000000 becomes a different
        // int and fails with int_range.
        require(intValue.toLong() == value) { "int_range" }
        return intValue
    }

    /**
     * A wrong type is reported the same way as an absent key: a number under a string key throws
     * missing_string_<key>.
     */
    private fun JSONObject.requireString(key: String): String = opt(key) as? String ?: throw IllegalArgumentException("missing_string_$key")

    private fun JSONObject.getArray(key: String): JSONArray = opt(key) as? JSONArray ?: throw IllegalArgumentException("missing_array_$key")

    /**
     * Every element must be an object; one null or scalar element fails the whole array. An empty
     * array gives an empty list.
     */
    private fun JSONArray.toJsonObjectList(): List<JSONObject> = (0 until length()).map { index ->
        opt(index) as? JSONObject ?: throw IllegalArgumentException("invalid_array_object")
    }

    /**
     * Absent and JSON null both give null. Any present value must be a positive Int, so 0 throws
     * nonpositive_<key> instead of counting as missing.
     */
    private fun JSONObject.optPositiveInt(key: String): Int? {
        if (!has(key) || isNull(key)) {
            return null
        }
        val value = requireInt(key)
        require(value > 0) { "nonpositive_$key" }
        return value
    }

    /**
     * Unlike sanitizeHttpsUrl, this throws instead of returning empty, does not trim, and has no
     * toURL check. A parse failure leaves uri null, so the scheme comparison is false.
     */
    private fun JSONObject.getHttpsUrl(key: String): String {
        val value = requireString(key)
        val uri = runCatching { URI(value) }.getOrNull()
        require(uri?.scheme.equals("https", ignoreCase = true) && !uri?.host.isNullOrBlank()) { "non_https_url" }
        return value
    }

    /**
     * Picks the first non-empty regular file among the four names, in listed order, and reads only
     * its header dimensions.
     */
    private fun File?.readPhotoSnapshot(): PhotoSnapshot {
        val directory = this ?: return PhotoSnapshot(width = 0, height = 0, format = "unknown")
        val source = listOf(
            "filter_output.jpg",
            "orig.jpg",
            "orig.png",
            "modified.jpg",
        ).asSequence().map { child ->
            File(directory, child)
        }.firstOrNull { file ->
            file.isFile && file.length() > 0L
        } ?: return PhotoSnapshot(width = 0, height = 0, format = "unknown")

        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels. After a decode
        // failure they are -1, which coerceAtLeast turns into 0.
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        android.graphics.BitmapFactory.decodeFile(source.absolutePath, bounds)
        // The format comes from the file extension, not the content: jpg becomes jpeg, and png
        // passes through lowercased.
        val format = when (source.extension.lowercase(Locale.US)) {
            "jpg" -> "jpeg"
            "heif" -> "heic"
            "" -> "unknown"
            else -> source.extension.lowercase(Locale.US)
        }
        return PhotoSnapshot(
            width = bounds.outWidth.coerceAtLeast(0),
            height = bounds.outHeight.coerceAtLeast(0),
            format = format,
        )
    }
}
