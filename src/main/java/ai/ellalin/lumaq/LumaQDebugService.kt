/*
 * Android service that takes debug intents and handles each one by its action. Long-running tests
 * run on named background threads through DebugServiceTask or DebugGpuRawReplayWorker. Preference
 * changes, template launches and UI toggles are handled inline. The companion holds shared
 * helpers: intent-extra parsers that fall back to defaults on bad input, a bounded bitmap decoder,
 * and writers for JSON results and raw float data. Record and image lookup methods pick inputs
 * from an explicit path, a material directory or the first stored record that has the needed file.
 * Inline actions stop the service with their startId once handled, while background actions pass
 * startId on and skip that stop.
 */
package ai.ellalin.lumaq

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.IBinder
import app.camera3.DebugImageInput
import app.camera3.DebugServiceTask
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import org.json.JSONException
import org.json.JSONObject
import app.prefs.SharedPrefsCache
import app.relight.FaceParseBackend
import app.relight.RelightInputMode
import app.relight.RelightPhotoFiles
import app.relight.Validation
import app.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * The service cannot be bound, so all work arrives through started intents handled in
 * onStartCommand.
 */
class LumaQDebugService : Service() {
    companion object {
        private const val TAG = "LumaQDebugService"

        /**
         * Material texture file names, exposed to Java callers as a static field.
         */
        @JvmField
        val MATERIAL_TEXTURE_FILES = arrayOf(
            "normal.png",
            "basecolor.png",
            "roughness.png",
            "metallic.png",
            "reflect.png",
        )
        /**
         * Edge limit for preview decodes, used both for the EXR path and by the sampling loop
         * below.
         */
        private const val PREVIEW_MAX_EDGE = 2048

        /**
         * Fixed identifier set exposed as a static Java field; membership checks are exact,
         * case-sensitive string matches.
         */
        @JvmField
        val CM_TEST_IDS: Set<String> = setOf("cm_002", "cm_003", "cm_004")

        @JvmStatic
        @Throws(IOException::class)
        fun decodeScaledBitmap(file: File): Bitmap {
            if (file.extension.equals("exr", ignoreCase = true)) {
                return ImageUtils.decodeExrBitmap(file, PREVIEW_MAX_EDGE)
            }
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            var width = bounds.outWidth
            var height = bounds.outHeight
            // A non-positive size after the bounds-only pass means the decoder could not read the
            // image header.
            if (width <= 0 || height <= 0) {
                throw IOException("Decode image bounds failed: ${file.absolutePath}")
            }
            // Halve both edges until neither half reaches the limit
            var sampleSize = 1
            // For an 8000x6000 image, 4000 >= 2048, so the edges become 4000x3000 with sampleSize
            // 2. Then 2000 and 1500 are both under 2048, so the loop stops and the decode is about
            // 4000x3000. A decoded edge can therefore reach almost twice the limit.
            while (width / 2 >= PREVIEW_MAX_EDGE || height / 2 >= PREVIEW_MAX_EDGE) {
                width /= 2
                height /= 2
                sampleSize *= 2
            }
            val options = BitmapFactory.Options()
            // ARGB_8888 keeps four bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            options.inSampleSize = sampleSize
            return BitmapFactory.decodeFile(file.absolutePath, options)
                ?: throw IOException("Decode image failed: ${file.absolutePath}")
        }

        @JvmStatic
        fun applyThreadNumExtra(
            intent: Intent?,
            action: String,
            key: String,
            onSet: (Int) -> Unit,
            onRemove: () -> Unit,
        ) {
            // Maps the optional thread_num extra onto a preference through the callbacks. A value
            // from 1 to 8 calls onSet, and a missing or non-positive value calls onRemove. A value
            // of 9 or more is only logged. A thread_num extra that is present but not an Int reads
            // as Int.MIN_VALUE and so removes the setting.
            val raw = if (intent?.hasExtra("thread_num") == true) {
                intent.getIntExtra("thread_num", Int.MIN_VALUE)
            } else {
                null
            }
            Logger.info(TAG, "$action extra thread_num=${raw ?: "unset"}")
            // For example, thread_num=4 stores 4, thread_num=0 removes the key, and thread_num=12
            // leaves the stored value unchanged.
            if (raw != null && raw > 0 && raw in 1 until 9) {
                onSet(raw)
                Logger.info(TAG, "Set $key=$raw")
            } else if (raw == null || raw <= 0) {
                onRemove()
                Logger.info(TAG, "Removed $key")
            } else {
                Logger.info(TAG, "Ignored $key=$raw")
            }
        }

        @JvmStatic
        fun parseInferDevice(value: String?): FaceParseBackend {
            // Input is trimmed and uppercased, so " gpu " selects GPU. Null or blank input means
            // CPU, and any other text logs a warning and also gives CPU.
            return when (value?.trim()?.uppercase(Locale.US)) {
                null, "", "CPU" -> FaceParseBackend.CPU
                "GPU" -> FaceParseBackend.GPU
                else -> {
                    Logger.warn(TAG, "face_parse_model_test invalid infer_device=$value, fallback to CPU")
                    FaceParseBackend.CPU
                }
            }
        }

        @JvmStatic
        fun parseInputSource(intent: Intent?): RelightInputMode {
            val raw = intent?.getStringExtra("input_source")
            // Input is trimmed and lowercased before matching. A missing or blank extra selects
            // AUTO, and an unknown value logs a warning and also falls back to AUTO.
            return when (raw?.trim()?.lowercase(Locale.US)) {
                null, "", "auto" -> RelightInputMode.AUTO
                "filter_output" -> RelightInputMode.FILTER_OUTPUT
                "orig_png" -> RelightInputMode.ORIG_PNG
                "orig_exr" -> RelightInputMode.ORIG_EXR
                else -> {
                    Logger.warn(TAG, "polaroid_relight_material_infer invalid input_source=$raw, fallback to auto")
                    RelightInputMode.AUTO
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun writeAnalyzeResult(intent: Intent?, input: DebugImageInput, result: JSONObject) {
            // The analyze JSON is saved only when result_path is non-blank and the input came from
            // an explicit image_path; otherwise the method returns without writing. The output is
            // indented by two spaces and ends with a newline.
            val resultPath = intent?.getStringExtra("result_path")?.takeIf { !it.isBlank() } ?: return
            if (!input.fromImagePath) {
                Logger.warn(TAG, "face_parse_analyze_test ignored result_path without image_path")
                return
            }
            val file = File(resultPath)
            val parent = file.parentFile
            // Missing parent directories are created, and a failed mkdirs aborts before anything
            // is written.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw IOException("Failed to create output directory: ${parent.absolutePath}")
            }
            // Write to a temporary file first, then move it into place
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(result.toString(2) + "\n", Charsets.UTF_8)
            // renameTo is not guaranteed to overwrite an existing target, so the old file is
            // deleted first. On either failure the temp file is removed before throwing.
            if (file.exists() && !file.delete()) {
                tmp.delete()
                throw IOException("Failed to replace ${file.absolutePath}")
            }
            if (!tmp.renameTo(file)) {
                tmp.delete()
                throw IOException("Failed to move ${tmp.absolutePath} to ${file.absolutePath}")
            }
            Logger.info(TAG, "face_parse_analyze_test saved result: $resultPath")
        }

        @JvmStatic
        @Throws(IOException::class)
        fun writeFloatArray(file: File, values: FloatArray) {
            val parent = file.parentFile
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw IOException("Failed to create output directory: ${parent.absolutePath}")
            }
            val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (value in values) {
                buffer.putFloat(value)
            }
            // flip switches the buffer from filling to draining: position returns to 0 and the
            // limit marks the bytes written.
            buffer.flip()
            FileOutputStream(file).channel.use { channel ->
                while (buffer.hasRemaining()) {
                    // A single channel write may not drain the buffer, so it repeats until nothing
                    // remains.
                    channel.write(buffer)
                }
            }
        }
    }

    /**
     * Returns the first stored account record whose photo directory holds a non-empty input file
     * for the given mode, or null when none does. The order comes from listAccountRecords.
     */
    fun findRecordWithInput(mode: RelightInputMode): PolaroidRecord? {
        val records = PolaroidRecordStore(applicationContext).listAccountRecords()
        return records.firstOrNull { record ->
            val dirPath = record.photoDirectoryPath ?: return@firstOrNull false
            val dir = File(dirPath)
            val filterOutput = File(dir, "filter_output.jpg")
            val hasFilterOutput = filterOutput.isFile && filterOutput.length() > 0L
            val origExr = File(dir, "orig.exr")
            val hasOrigExr = origExr.isFile && origExr.length() > 0L
            val hasOrigPng = RelightSupport.findOrigPng(dir) != null
            when (mode) {
                // AUTO checks the same file as FILTER_OUTPUT.
                RelightInputMode.AUTO, RelightInputMode.FILTER_OUTPUT -> hasFilterOutput
                RelightInputMode.ORIG_EXR -> hasOrigExr
                RelightInputMode.ORIG_PNG -> hasOrigPng
                else -> {
                    // Any other mode matches on a non-empty relight_input_compressed.png.
                    val compressed = File(dir, "relight_input_compressed.png")
                    compressed.isFile && compressed.length() > 0L
                }
            }
        }
    }

    /**
     * Chooses the image for a debug task by priority: image_path first, then material_dir, then a
     * stored record. Only the image_path source sets the flag that writeAnalyzeResult requires.
     */
    fun resolveImageInput(intent: Intent?): DebugImageInput? {
        val imagePath = intent?.getStringExtra("image_path")?.takeIf { !it.isBlank() }
        if (imagePath != null) {
            // An image_path that is not a non-empty file yields null at once, without trying
            // material_dir or stored records.
            val file = File(imagePath).takeIf { it.isFile && it.length() > 0L }
            return if (file != null) DebugImageInput(file, true) else null
        }
        val materialDir = intent?.getStringExtra("material_dir")?.takeIf { !it.isBlank() }
        if (materialDir != null) {
            val dir = File(materialDir)
            // Within material_dir, an orig PNG found by RelightSupport wins over orig.exr. If
            // neither exists, lookup falls through to stored records.
            val origPng = RelightSupport.findOrigPng(dir)
            if (origPng != null) {
                return DebugImageInput(origPng, false)
            }
            val origExr = File(dir, "orig.exr")
            if (origExr.isFile && origExr.length() > 0L) {
                return DebugImageInput(origExr, false)
            }
        }
        // As a last resort, the first stored record that has an orig PNG is used, or null is
        // returned if none has one.
        val dirPath = findRecordWithInput(RelightInputMode.ORIG_PNG)?.photoDirectoryPath ?: return null
        val origPng = RelightSupport.findOrigPng(File(dirPath)) ?: return null
        return DebugImageInput(origPng, false)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Handles one intent per start. Each action reads its own extras, and unknown actions only log
     * a warning. START_NOT_STICKY means the system does not recreate the service after a kill
     * unless intents are still pending.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Logger.info(TAG, "onStartCommand action=$action")
        when (action) {
            "debug_gpu_raw_replay" -> Thread({
                val worker = DebugGpuRawReplayWorker(
                    context = applicationContext,
                    service = this,
                    startId = startId,
                    intent = intent,
                )
                worker.run()
            }, "gpu-raw-replay").start()

            "polaroid_relight_material_infer" -> {
                Thread({
                    // The mode value passed to DebugServiceTask is what separates this action from
                    // the other task-based actions.
                    val job = DebugServiceTask(
                        service = this,
                        startId = startId,
                        intent = intent,
                        mode = 0,
                    )
                    job.run()
                }, "polaroid-relight-material-infer").start()
            }

            "face_parse_model_test" -> Thread({
                val job = DebugServiceTask(
                    service = this,
                    startId = startId,
                    intent = intent,
                    mode = 1,
                )
                job.run()
            }, "face-parse-model-test").start()

            "face_parse_analyze_test" -> Thread({
                val job = DebugServiceTask(
                    service = this,
                    startId = startId,
                    intent = intent,
                    mode = 3,
                )
                job.run()
            }, "face-parse-analyze-test").start()

            "set_face_parse_model_infer_device" -> {
                // The value is trimmed and uppercased, so " gpu " stores GPU. A missing extra
                // becomes empty and clears the preference, while any other value is logged and
                // leaves it unchanged.
                val value = intent?.getStringExtra("infer_device")?.trim()?.uppercase(Locale.US).orEmpty()
                when (value) {
                    "CPU", "GPU" -> {
                        when (value.trim().uppercase(Locale.ROOT)) {
                            "GPU" -> SharedPrefsCache.putString("relight", "face_parse_model_infer_device", "GPU")
                            "CPU" -> SharedPrefsCache.putString("relight", "face_parse_model_infer_device", "CPU")
                            else -> SharedPrefsCache.removeRelight("face_parse_model_infer_device")
                        }
                        Logger.info(TAG, "Set face_parse_model_infer_device=$value")
                    }

                    "" -> {
                        SharedPrefsCache.removeRelight("face_parse_model_infer_device")
                        Logger.info(TAG, "Removed face_parse_model_infer_device")
                    }

                    else ->
                        Logger.warn(
                            TAG,
                            "set_face_parse_model_infer_device invalid infer_device=$value",
                        )
                }
            }

            "set_litert_cpu_thread_num" -> {
                // The valid range and removal rules are those of applyThreadNumExtra.
                applyThreadNumExtra(
                    intent = intent,
                    action = "set_litert_cpu_thread_num",
                    key = "litert_cpu_thread_num",
                    onSet = { value -> SharedPrefsCache.putInt(value, "relight", "litert_cpu_thread_num") },
                    onRemove = { SharedPrefsCache.removeRelight("litert_cpu_thread_num") },
                )
            }

            "set_relight_postprocess_thread_num" -> {
                applyThreadNumExtra(
                    intent = intent,
                    action = "set_relight_postprocess_thread_num",
                    key = "relight_postprocess_thread_num",
                    onSet = { value -> SharedPrefsCache.putInt(value, "relight", "relight_postprocess_thread_num") },
                    onRemove = { SharedPrefsCache.removeRelight("relight_postprocess_thread_num") },
                )
            }

            "debug_relight_template" -> {
                val rawMaterialDir = intent?.getStringExtra("material_dir")
                val rawPresetFile = intent?.getStringExtra("preset_file")
                val extPhotoDir = RelightPhotoFiles.getExternalPhotoDir(applicationContext)
                // Checks run in order: the external photo directory must be reachable,
                // material_dir must be non-blank, then RelightPhotoFiles validates the directory.
                // The first failing step supplies the logged message.
                val check = when {
                    extPhotoDir == null -> Validation(
                        ok = false,
                        message = "无法访问应用外部文件目录",
                    )
                    rawMaterialDir.isNullOrBlank() -> Validation(
                        ok = false,
                        message = "material_dir 不能为空",
                    )
                    else -> {
                        val requested = File(rawMaterialDir)
                        RelightPhotoFiles.validateMaterialDir(extPhotoDir, requested)
                    }
                }
                val presetCheck = check.file
                // A check that passes but carries no file is also treated as a failure.
                if (!check.ok || presetCheck == null) {
                    Logger.error(TAG, "debug_relight_template invalid material_dir=$rawMaterialDir: ${check.message}")
                } else {
                    val presetValidation = RelightPhotoFiles.validatePresetPath(
                        context = applicationContext,
                        presetPath = rawPresetFile,
                    )
                    val presetFile = presetValidation.file
                    val presetDoc = presetValidation.params
                    // The preset must validate and yield both a file and parsed params before the
                    // activity starts.
                    if (!presetValidation.ok || presetFile == null || presetDoc == null) {
                        Logger.error(
                            TAG,
                            "debug_relight_template invalid preset_file=$rawPresetFile: ${presetValidation.message}",
                        )
                    } else {
                        val materialDirPath = checkNotNull(presetCheck).absolutePath
                        val presetPath = checkNotNull(presetFile).absolutePath
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                        // context.
                        val launch = Intent(applicationContext, PolaroidRelightActivity::class.java)
                            .putExtra("ai.ellalin.lumaq.extra.PHOTO_DIR", materialDirPath)
                            .putExtra("ai.ellalin.lumaq.extra.RECORD_DB_ID", -1L)
                            .putExtra("ai.ellalin.lumaq.extra.DEBUG_RELIGHT_TEMPLATE", true)
                            .putExtra("ai.ellalin.lumaq.extra.DEBUG_PRESET_FILE", presetPath)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        Logger.info(
                            TAG,
                            """debug_relight_template start relight: material=${checkNotNull(presetCheck).absolutePath}, preset=${checkNotNull(presetFile).absolutePath}""",
                        )
                        startActivity(launch)
                    }
                }
            }

            "copy_app_gallery" -> {
                // The action is accepted but has no effect apart from the log line.
                Logger.info(TAG, "copy_app_gallery ignored in non-debug build")
            }

            "relight_show_debug_buttons" -> {
                // An absent visible extra means show; a present extra set to false hides the
                // buttons.
                val visible = if (intent?.hasExtra("visible") == true) {
                    intent.getBooleanExtra("visible", false)
                } else {
                    true
                }
                Logger.info(
                    TAG,
                    "relight_show_debug_buttons extra visible=" +
                        if (intent?.hasExtra("visible") == true) {
                            visible.toString()
                        } else {
                            "unset"
                        },
                )
                // Only an existing relight page that is neither finishing nor destroyed is
                // updated; otherwise the request is dropped with a warning.
                val activity = PolaroidRelightActivity.activeInstance?.get()
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    // The visibility change goes through runOnUiThread so it runs on the
                    // activity's UI thread.
                    activity.runOnUiThread { activity.applyDebugButtonsVisibility(visible) }
                    Logger.info(TAG, "relight_show_debug_buttons applied visible=$visible")
                } else {
                    Logger.warn(TAG, "relight_show_debug_buttons ignored: no current relight page")
                }
            }

            "mlkit_face_detect_test" -> {
                Thread({
                    val job = DebugServiceTask(
                        service = this,
                        startId = startId,
                        intent = intent,
                        mode = 2,
                    )
                    job.run()
                }, "mlkit-face-detect-test").start()
            }

            "relight_on_all_phones" -> {
                // op is trimmed and lowercased. Any op other than set or unset changes nothing.
                val op = intent?.getStringExtra("op")?.trim()?.lowercase(Locale.US).orEmpty()
                when (op) {
                    "set" -> {
                        // allow is stored exactly as given and defaults to 0 when the extra is
                        // absent.
                        val allow = intent?.getIntExtra("allow", 0) ?: 0
                        SharedPrefsCache.putInt(allow, "relight", "relight_on_all_phones")
                        Logger.info(TAG, "Set relight_on_all_phones=$allow")
                    }

                    "unset" -> {
                        SharedPrefsCache.removeRelight("relight_on_all_phones")
                        Logger.info(TAG, "Removed relight_on_all_phones")
                    }

                    else -> Logger.warn(TAG, "relight_on_all_phones invalid op=$op")
                }
            }

            else -> Logger.warn(TAG, "Unhandled debug action: $action")
        }
        // Synchronous actions, including unhandled ones, stop the service for this startId here.
        // The five background actions hand startId to their worker and are left running.
        if (action != "polaroid_relight_material_infer"
            && action != "face_parse_model_test"
            && action != "mlkit_face_detect_test"
            && action != "face_parse_analyze_test"
            && action != "debug_gpu_raw_replay"
        ) {
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }
}
