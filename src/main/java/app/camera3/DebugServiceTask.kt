/*
 * Runs one of four debug jobs for LumaQDebugService on a worker thread, and the mode integer picks
 * which. The jobs are material-map inference for a stored polaroid record, a raw face-parse model
 * run that dumps its logits to disk, a face detection pass, and a full face-parse analysis whose
 * JSON result is written out. Each branch reads its inputs from the optional start Intent, logs
 * timings and outcomes through Logger, and turns any Throwable into an error log. The task then
 * calls stopSelf with its own startId, which Android honours only if no later start request has
 * arrived.
 */
package app.camera3

import ai.ellalin.lumaq.LumaQDebugService
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import app.filter.PolaroidRecordStore
import app.relight.DownloadPriority
import app.relight.FaceParser
import app.relight.FaceRegionDetector
import app.relight.LocalFaceParseAnalyzer
import app.relight.ModelDownloadCoordinator
import app.relight.NormalMapInference
import app.relight.RelightInputMode
import app.imaging.RelightSupport
import app.util.Logger
import java.io.File
import java.io.IOException
import java.lang.Runnable

/**
 * mode 0 runs material inference, 1 runs the face-parse model test, 2 runs face detection, and any
 * other value runs the face-parse analysis; intent may be null, and every extra read from it is
 * treated as optional.
 */
internal class DebugServiceTask(
    private val service: LumaQDebugService,
    private val startId: Int,
    private val intent: Intent?,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                try {
                    val inputPreference = LumaQDebugService.parseInputSource(intent)
                    // parseInputSource turns the intent into a RelightInputMode preference, and a
                    // null record means no local photo directory matched that preference, which is
                    // logged rather than treated as a failure.
                    val record = service.findRecordWithInput(inputPreference)
                    if (record == null) {
                        Logger.info(
                            "LumaQDebugService",
                            "polaroid_relight_material_infer: no local photo directory for inputPreference=$inputPreference",
                        )
                    } else {
                        val recordId = record.dbId
                        val directoryPath = record.photoDirectoryPath
                        // A record without a directory path ends this branch without any log line.
                        if (directoryPath != null) {
                            val directory = File(directoryPath)
                            // Clear outputs left over from a previous run
                            for (name in LumaQDebugService.MATERIAL_TEXTURE_FILES) {
                                val existing = File(directory, name)
                                // A file that cannot be deleted only produces a warning, and
                                // inference still runs, so a stale output can remain beside the
                                // new ones.
                                if (existing.exists() && !existing.delete()) {
                                    Logger.warn(
                                        "LumaQDebugService",
                                        "polaroid_relight_material_infer: failed to delete existing output: " +
                                            existing.absolutePath,
                                    )
                                }
                            }
                            // The download runs on this worker thread at SILENT priority with a
                            // no-op progress callback, and the returned model supplies the model
                            // and metadata files and the variant logged below.
                            val model = ModelDownloadCoordinator.downloadModel(
                                service.applicationContext,
                                null,
                                {},
                                null,
                                DownloadPriority.SILENT,
                                true,
                            )
                            Logger.info(
                                "LumaQDebugService",
                                "polaroid_relight_material_infer start: dbId=$recordId, dir=${directory.absolutePath}, " +
                                    "model=${model.modelFile.absolutePath}, metadata=${model.metadataFile.absolutePath}, " +
                                    "variant=${model.variant}, inputPreference=$inputPreference",
                            )
                            val store = PolaroidRecordStore(service.applicationContext)
                            // The input file the preference names, as findRecordWithInput checked it.
                            val inputFile = when (inputPreference) {
                                RelightInputMode.AUTO, RelightInputMode.FILTER_OUTPUT -> File(directory, "filter_output.jpg")
                                RelightInputMode.ORIG_EXR -> File(directory, "orig.exr")
                                // The !! throws when no original PNG is found, and the outer catch
                                // logs that as a failed inference.
                                RelightInputMode.ORIG_PNG -> RelightSupport.findOrigPng(directory)!!
                                else -> File(directory, "relight_input_compressed.png")
                            }
                            // The new cancellation signal is not kept anywhere, so nothing here
                            // can cancel the run; mirroring is requested only when lrMirror is
                            // exactly 1.
                            val inference = NormalMapInference(
                                service.applicationContext,
                                RelightCancellationSignal(),
                            ).generateMaterialMaps(
                                inputFile,
                                record.dbId,
                                model,
                                record.relightMaterialModel,
                                false,
                                record.lrMirror == 1,
                                inputPreference,
                            )
                            val graphName = inference.relightMaterialModel
                            val generated = inference.generated
                            // The graph name is saved only when maps were actually generated;
                            // otherwise the store is left untouched and only the done line is
                            // logged.
                            if (generated) {
                                if (graphName == null) {
                                    // A generated result without a graph name, or a failed store
                                    // update, is raised as IOException so it ends in the failure
                                    // log instead of the done log.
                                    throw IOException("Material inference completed without graph_name")
                                }
                                if (!store.updateRelightMaterialModel(recordId.toString(), graphName)) {
                                    throw IOException(
                                        "Failed to persist relight material model: recordId=$recordId, graphName=$graphName",
                                    )
                                }
                            }
                            Logger.info(
                                "LumaQDebugService",
                                "polaroid_relight_material_infer done: generated=$generated, " +
                                    "model=${graphName ?: ""}, file=${inference.normalFile.absolutePath}",
                            )
                        }
                    }
                } catch (t: Throwable) {
                    Logger.error("LumaQDebugService", "polaroid_relight_material_infer failed", t)
                }
            }

            1 -> {
                try {
                    // A missing extra and a blank one are handled the same way, since both end up
                    // as a blank string.
                    val imagePath = intent?.getStringExtra("image_path") ?: ""
                    if (imagePath.isBlank()) {
                        Logger.error("LumaQDebugService", "face_parse_model_test missing extra image_path")
                    } else {
                        val imageFile = File(imagePath)
                        // Directories, missing files and zero-length files are all rejected before
                        // any decoding.
                        if (!imageFile.isFile || imageFile.length() <= 0L) {
                            Logger.error("LumaQDebugService", "face_parse_model_test invalid image_path=$imagePath")
                        } else {
                            val inferDevice = intent?.getStringExtra("infer_device")
                            // The raw infer_device string may be null; the done log shows the
                            // string if it is not blank, and otherwise the name of the parsed
                            // backend.
                            val inferBackend = LumaQDebugService.parseInferDevice(inferDevice)
                            // started covers decode, inference and the output write, so the logged
                            // total is at least their sum.
                            val started = android.os.SystemClock.elapsedRealtime()
                            val decodeStart = android.os.SystemClock.elapsedRealtime()
                            val bitmap = LumaQDebugService.decodeScaledBitmap(imageFile)
                            val decodeMs = android.os.SystemClock.elapsedRealtime() - decodeStart
                            // The finally recycles the bitmap even when parsing or writing throws.
                            try {
                                val output = FaceParser.parseFace(
                                    service.applicationContext,
                                    bitmap,
                                    Rect(0, 0, bitmap.width, bitmap.height),
                                    RelightCancellationSignal(),
                                    inferBackend,
                                )
                                val logits = output.logits
                                val writeStart = android.os.SystemClock.elapsedRealtime()
                                // The result sits next to the image with a suffix, so /x/a.jpg
                                // gives /x/a.jpg.face_parse.result.raw.
                                val outputFile = File(imageFile.absolutePath + ".face_parse.result.raw")
                                LumaQDebugService.writeFloatArray(outputFile, logits)
                                val writeMs = android.os.SystemClock.elapsedRealtime() - writeStart
                                // outputFloats is a fixed figure in the message and is not
                                // measured from logits; bytes comes from the written file's
                                // length.
                                Logger.info(
                                    "LumaQDebugService",
                                    "face_parse_model_test done: image=${imageFile.absolutePath}, " +
                                        "input=${bitmap.width}x${bitmap.height}, outputFloats=4980736, " +
                                        "raw=${outputFile.absolutePath}, bytes=${outputFile.length()}, " +
                                        "infer_device=${inferDevice.orEmpty().ifBlank { inferBackend.name }}, " +
                                        "requestedDelegate=${output.requestedDelegateName}, " +
                                        "delegate=${output.delegateName}, decode=${decodeMs}ms, " +
                                        "inference=${output.elapsedMs}ms, outputWrite=${writeMs}ms, " +
                                        "total=${android.os.SystemClock.elapsedRealtime() - started}ms, " +
                                        "stages=${output.stageDurationsMs.joinToString()}",
                                )
                            } finally {
                                bitmap.recycle()
                            }
                        }
                    }
                } catch (t: Throwable) {
                    Logger.error("LumaQDebugService", "face_parse_model_test failed", t)
                }
            }

            2 -> {
                try {
                    // A null input and an input without a file lead to the same error.
                    val input = service.resolveImageInput(intent)
                    val imageFile = input?.file
                    if (imageFile == null) {
                        Logger.error("LumaQDebugService", "mlkit_face_detect_test missing valid image_path or material_dir")
                    } else {
                        val started = android.os.SystemClock.elapsedRealtime()
                        val decodeStart = android.os.SystemClock.elapsedRealtime()
                        val bitmap = LumaQDebugService.decodeScaledBitmap(imageFile)
                        val decodeMs = android.os.SystemClock.elapsedRealtime() - decodeStart
                        try {
                            val faces = FaceRegionDetector.detectFaces(service.applicationContext, bitmap)
                            // Detection time is the time since started with the decode time taken
                            // off, so a start at 1000, a 40 ms decode and a clock of 1130 give
                            // detect=90ms.
                            val detectMs = android.os.SystemClock.elapsedRealtime() - started - decodeMs
                            Logger.info(
                                "LumaQDebugService",
                                "mlkit_face_detect_test summary: image=${imageFile.absolutePath}, " +
                                    "input=${bitmap.width}x${bitmap.height}, decode=${decodeMs}ms, detect=${detectMs}ms, " +
                                    "total=${android.os.SystemClock.elapsedRealtime() - started}ms",
                            )
                            // Each face found gets its own result line, so a photo with no faces
                            // logs only the summary.
                            for (face in faces) {
                                Logger.info("LumaQDebugService", "mlkit_face_detect_test result: ${face.describe()}")
                            }
                        } finally {
                            bitmap.recycle()
                        }
                    }
                } catch (t: Throwable) {
                    Logger.error("LumaQDebugService", "mlkit_face_detect_test failed", t)
                }
            }

            else -> {
                try {
                    val input = service.resolveImageInput(intent)
                    if (input == null) {
                        Logger.error("LumaQDebugService", "face_parse_analyze_test missing valid image_path or material_dir")
                    } else {
                        val started = android.os.SystemClock.elapsedRealtime()
                        // The analyzer gets false and a fresh cancellation signal that nothing
                        // here cancels.
                        val result = LocalFaceParseAnalyzer.analyzeImageFile(
                            service.applicationContext,
                            input.file,
                            false,
                            RelightCancellationSignal(),
                        )
                        // The JSON result is written before the summary, so a write failure skips
                        // the done line and is logged as a failure.
                        LumaQDebugService.writeAnalyzeResult(intent, input, result)
                        // optJSONObject returns null for missing keys, so absent sections log as
                        // empty strings, and success and face_count fall back to false and 0.
                        val face = result.optJSONObject("face")
                        val fallback = result.optJSONObject("face_detection_fallback")
                        Logger.info(
                            "LumaQDebugService",
                            "face_parse_analyze_test done: image=${input.file.absolutePath}, " +
                                "success=${result.optBoolean("success", false)}, " +
                                "face_count=${result.optInt("face_count", 0)}, " +
                                "face_source=${face?.optString("source").orEmpty()}, " +
                                "fallback_result=${fallback?.optString("result").orEmpty()}, " +
                                "parse_active=${result.optJSONObject("parse")?.optString("active_mask").orEmpty()}, " +
                                "elapsed=${android.os.SystemClock.elapsedRealtime() - started}ms",
                        )
                    }
                } catch (t: Throwable) {
                    Logger.error("LumaQDebugService", "face_parse_analyze_test failed", t)
                }
            }
        }
        // Each branch catches Throwable, so this runs after every mode, whether it succeeded,
        // skipped its work or failed.
        service.stopSelf(startId)
    }
}
