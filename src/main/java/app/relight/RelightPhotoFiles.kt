/*
 * Validates relight material directories and preset files under the app's external files
 * directory, reads the cached face-parse JSON, and re-renders relight PNGs into a postcard photo
 * layer. The validators canonicalize both paths, confine the target to the root, then check the
 * required files, and they return a Validation carrying a message plus, on success, the canonical
 * file and any parsed params. relightPostcardLayer decodes the encoded bytes, renders them through
 * a collage model built from the snapshot, and re-encodes the result as PNG while recycling both
 * bitmaps.
 */
package app.relight

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import app.postcard.CollageUtils
import app.util.Logger
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope
import animal.collage.snapshot.PostcardSnapshotV1
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import kotlin.NoWhenBranchMatchedException
import org.json.JSONObject

object RelightPhotoFiles {
/**
 * Each ordinal from 0 to 7 yields a default-constructed config; any other ordinal throws.
 */
fun createVariantConfig(variant: RelightVariant): RelightVariantConfig =
    when (variant.ordinal) {
        0 -> RelightVariantConfig()
        in 1..7 -> RelightVariantConfig()
        else -> throw NoWhenBranchMatchedException()
    }

fun getExternalPhotoDir(context: Context): File? {
    // Returns null when the platform gives no external files directory; the mkdirs result is not
    // checked.
    val dir = context.getExternalFilesDir(null) ?: return null
    dir.mkdirs()
    return dir
}

private fun File.isNonEmptyFile(): Boolean = isFile && length() > 0L

/**
 * A result needs a "success" key; successful results must carry at least one of the three
 * orientation or light objects, and unsuccessful ones are accepted only with engine "face_parse"
 * and an "image" object.
 */
private fun hasFaceParse(json: JSONObject?): Boolean {
    if (json == null) return false
    if (!json.has("success")) return false
    if (json.optBoolean("success", false)) {
        return json.optJSONObject("face_orientation") != null ||
            json.optJSONObject("face_light_ratio") != null ||
            json.optJSONObject("relative_light_direction") != null
    }
    return json.optString("engine") == "face_parse" && json.optJSONObject("image") != null
}

fun readFaceParseCache(photoDir: File): Entry? {
    val file = File(photoDir, "face_parse.json")
    if (!file.isNonEmptyFile()) return null
    return runCatching {
        val root = JSONObject(file.readText(StandardCharsets.UTF_8))
        val cachedVersion = root.optInt("version", -1)
        // Because runCatching is inline, this return exits the whole function with null, so a
        // stale version is logged as info, not as an invalid-cache warning.
        if (cachedVersion != 4) {
            Logger.info(
                "FaceParseCache",
                "ignore stale face parse cache: cachedVersion=$cachedVersion, currentVersion=4, file=${file.absolutePath}"
            )
            return null
        }

        // Candidates are tried in order: top-level "face_parse", then "data.face_parse", then the
        // root itself; the first that passes hasFaceParse wins.
        val faceParse = root.optJSONObject("face_parse")
            ?.takeIf { json -> hasFaceParse(json) }
            ?: root.optJSONObject("data")?.optJSONObject("face_parse")?.takeIf { json -> hasFaceParse(json) }
            ?: root.takeIf { json -> hasFaceParse(json) }
            ?: return null
        Entry(
            faceParse = faceParse,
            updatedAt = root.takeIf { it.has("updated_at") && !it.isNull("updated_at") }?.optLong("updated_at", -1L)?.takeIf { it >= 0L }
        )
    }.onFailure {
        // Any read or parse exception is logged as a warning and the cache is treated as absent.
        Logger.log(Log.WARN, "FaceParseCache", "ignore invalid face parse cache: ${file.absolutePath}", it)
    }.getOrNull()
}

fun readFaceParseJson(photoDir: File): JSONObject? = readFaceParseCache(photoDir)?.faceParse

private fun readPresetParams(file: File): JSONObject {
    val root = JSONObject(file.readText())
    val data = root.optJSONObject("data") ?: throw IllegalArgumentException("missing data")
    return data.optJSONObject("params") ?: throw IllegalArgumentException("missing data.params")
}

fun canonicalOrNull(file: File): File? = runCatching { file.canonicalFile }.getOrNull()

/**
 * Works on canonical paths with "/" separators; for example, root /x and file /x/a/b.png give
 * "a/b.png", the root itself gives ".", and a failed relativize falls back to the file name or its
 * absolute path.
 */
@JvmStatic
fun relativePathOf(root: File, file: File): String {
    val rootPath = canonicalOrNull(root) ?: root
    val filePath = canonicalOrNull(file) ?: file
    return runCatching {
        rootPath.toPath().relativize(filePath.toPath()).toString()
            .replace(File.separatorChar, '/')
            .ifBlank { "." }
    }.getOrElse {
        filePath.name.ifBlank { filePath.absolutePath }
    }
}

fun isWithinDir(parent: File, child: File): Boolean {
    val parentPath = parent.absolutePath
    val childPath = child.absolutePath
    // Appending the separator keeps /a/bc from counting as inside /a/b; a path equal to the parent
    // counts as inside.
    return childPath == parentPath || childPath.startsWith(parentPath + File.separator)
}

@JvmStatic
fun validateMaterialDir(rootDir: File, selectedDir: File): Validation {
    // Canonicalizing before the containment check resolves ".." and symlinks, so a selected path
    // cannot point outside the root through them.
    val root = canonicalOrNull(rootDir) ?: return Validation(false, "应用外部文件目录不可用")
    val dir = canonicalOrNull(selectedDir) ?: return Validation(false, "素材目录不存在")
    if (!isWithinDir(root, dir)) {
        return Validation(false, "只能选择应用外部文件目录下的素材目录")
    }
    if (!dir.isDirectory) {
        return Validation(false, "所选路径不是目录")
    }

    val hasDirectNormal = File(dir, "normal.png").isNonEmptyFile()
    val hasDirectBaseColor = File(dir, "basecolor.png").isNonEmptyFile()
    val hasLegacyExr = File(dir, "orig.exr").isNonEmptyFile()
    val hasOriginalPhoto = LocalFaceParseAnalyzer.findOriginalImage(dir) != null

    if (!hasDirectNormal) {
        return Validation(false, "所选目录缺少 normal.png")
    }
    // normal.png is always required, plus at least one color source: basecolor.png, orig.exr, or
    // an original image found by LocalFaceParseAnalyzer.
    if (!hasDirectBaseColor && !hasLegacyExr && !hasOriginalPhoto) {
        return Validation(false, "所选目录缺少 basecolor.png 或原图 orig.exr/orig.jpg/orig.png")
    }
    return Validation(true, "素材目录可用", dir)
}

@JvmStatic
fun validatePreset(rootDir: File, selectedFile: File): Validation {
    val root = canonicalOrNull(rootDir) ?: return Validation(false, "应用外部文件目录不可用")
    val file = canonicalOrNull(selectedFile) ?: return Validation(false, "预设文件不存在")
    if (!isWithinDir(root, file)) {
        return Validation(false, "只能选择应用外部文件目录下的预设文件")
    }
    if (!file.isFile || file.length() <= 0L) {
        return Validation(false, "所选路径不是有效文件")
    }

    val params = runCatching { readPresetParams(file) }.getOrNull()
        ?: return Validation(false, "预设文件必须包含 data.params 对象")
    // lightGroups and lights must both be present, and each may be either a JSON array or a JSON
    // object.
    if ((params.optJSONArray("lightGroups") == null && params.optJSONObject("lightGroups") == null) ||
        (params.optJSONArray("lights") == null && params.optJSONObject("lights") == null)
    ) {
        return Validation(false, "预设文件的 data.params 缺少 lightGroups 或 lights")
    }
    return Validation(true, "预设文件可用", file, params)
}

fun validatePresetPath(context: Context, presetPath: String?): Validation {
    val root = getExternalPhotoDir(context) ?: return Validation(false, "无法访问应用外部文件目录")
    if (presetPath.isNullOrBlank()) {
        return Validation(false, "preset_file 不能为空")
    }
    return validatePreset(root, File(presetPath))
}

fun relightPostcardLayer(
    context: Context,
    outputFileType: String?,
    encodedBytes: ByteArray,
    creativeEffect: CreativeEffectSnapshotEnvelope?,
    usePostcardLayer: Boolean,
    expectedSize: ImageSize?
) : EncodedImage {
    // The postcard path runs only when the layer is requested, the output type is exactly
    // relight.png, and the snapshot is a PostcardSnapshotV1 with layout postcard_split_v1; in
    // every other case the original bytes are returned unchanged with the second argument true.
    val useRelightAsForeground = usePostcardLayer && outputFileType == "relight.png"
    val snapshot = when {
        !useRelightAsForeground -> null
        else -> creativeEffect?.snapshot as? PostcardSnapshotV1
    }.takeIf {
        // A null snapshot fails this check too, because null?.layoutId is never equal to the
        // layout string.
        it?.layoutId == "postcard_split_v1"
    } ?: return EncodedImage(encodedBytes, true)

    val photo = BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.size)
        ?: throw IllegalArgumentException("decode postcard relight photo layer failed")
    try {
        // When expectedSize is given, a decoded photo of a different size is rejected before any
        // rendering.
        if (expectedSize != null && (photo.width != expectedSize.width || photo.height != expectedSize.height)) {
            throw IllegalArgumentException(
                "postcard relight source size mismatch: actual=${photo.width}x${photo.height}, expected=${expectedSize.width}x${expectedSize.height}"
            )
        }

        val model = CollageUtils.fromSnapshot(
            snapshot,
            CollageUtils.loadPostcardFont(context)
        )
        val rendered = model.renderPhotoLayer(photo)
        // The nested finally blocks recycle the rendered bitmap and the decoded photo even when
        // encoding or the PNG compress check throws.
        try {
            val encoded = ByteArrayOutputStream().use { output ->
                check(rendered.compress(Bitmap.CompressFormat.PNG, 100, output))
                output.toByteArray()
            }
            return EncodedImage(encoded, false)
        } finally {
            rendered.recycle()
        }
    } finally {
        photo.recycle()
    }
}
}
