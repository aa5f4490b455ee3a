/*
 * Runs one of several small jobs, picked by an integer mode fixed at construction: analytics
 * events, telling gallery listeners about an empty record, setting up renderers, or tearing down
 * GPU state kept in shared singleton holders. Every teardown follows the same order. It makes the
 * holder's GL context current, waits on glFinish, deletes texture names that are not zero and
 * releases helper objects. Then, in a finally block, it clears the maps, nulls the fields, resets
 * the initialized flag and releases the context last. A teardown affects every later user of that
 * holder.
 */
package app.camera.creative

import android.opengl.GLES20
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.filter.PolaroidRecord
import app.filter.SessionUtil
import app.gallery.GalleryRecordUpdater
import app.onboarding.EventAttributeSupplier
import app.upload.UploadConfig
import diagnostics.Tracer
import gpu.raw.BitmapTextureCache
import gpu.raw.FilmPipeline
import gpu.raw.GpuRawContext
import gpu.raw.RenderResources
import gpu.raw.StreetRRuntime

/**
 * The class keeps no state besides mode, so each run of an instance takes the same branch, and a
 * mode with no matching branch falls through to the trace record at the end.
 */
class CleanupRunnable(
    val mode: Int,
) : Runnable {

    constructor(source: Any?, mode: Int) : this(mode)

    override fun run() {
        when (mode) {
            // Mode 0 reports a creative effect click whose effect_id property is always animal.
            0 ->
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.CREATIVE_EFFECT_CLICK,
                    AnalyticsTracker.buildProperties(
                        "effect_id",
                        "animal",
                    ),
                )

            1 -> {
                // Each listener is cast to GalleryRecordUpdater before it is called, so a listener
                // of another type throws ClassCastException and the listeners after it are not
                // notified.
                val iterator = SessionUtil.listeners.iterator()
                while (iterator.hasNext()) {
                    (iterator.next() as GalleryRecordUpdater).onRecordUpdated(PolaroidRecord.EMPTY)
                }
            }

            // The alarm receiver's upload-completion callback: nothing is left to do.
            2 -> {
            }

            3 -> {
            }

            4 -> {
            }

            5 -> {
                AnalyticsTracker.track(AnalyticsEvent.PERMISSION_NOTICE_CUSTOM_POP_CANCEL)
            }

            6 -> {
                // The flag and texture map are read into locals before any field is reset, so the
                // finally block still reaches the same objects after the holder's fields become
                // null.
                val alreadyInitialized = RenderResources.initialized
                val bitmapIds = RenderResources.bitmapIds
                val context = RenderResources.glContext
                if (context != null) {
                    try {
                        // GL names can only be deleted on the thread where their context is
                        // current, and glFinish first blocks until queued commands that may still
                        // use these textures have completed.
                        context.makeCurrent()
                        GLES20.glFinish()
                        val iterator = bitmapIds.values.iterator()
                        while (iterator.hasNext()) {
                            val value = iterator.next().toInt()
                            // Zero is the GL name meaning no texture, so such entries are skipped;
                            // each other id is deleted through a one-element array.
                            if (value != 0) {
                                GLES20.glDeleteTextures(1, intArrayOf(value), 0)
                            }
                        }
                        RenderResources.effectPasses?.release()
                        RenderResources.lutRenderer?.release()
                    } finally {
                        // The reset sits in finally so that a failing GL call still leaves the
                        // holder empty and marked uninitialized; the context is released last,
                        // once nothing in the holder refers to it.
                        bitmapIds.clear()
                        RenderResources.effectPasses = null
                        RenderResources.lutRenderer = null
                        RenderResources.glContext = null
                        alreadyInitialized.set(false)
                        context.release()
                    }
                } else {
                    // Without a context no GL object can be deleted, so only the bookkeeping is
                    // reset and any ids still in the map are dropped without deletion.
                    bitmapIds.clear()
                    RenderResources.effectPasses = null
                    RenderResources.lutRenderer = null
                    RenderResources.glContext = null
                    alreadyInitialized.set(false)
                    context?.release()
                }
            }

            7 -> {
                // Mode 7 applies the same teardown to FilmPipeline, which keeps three texture
                // maps: bitmap textures, derived cache entries and LUT textures are deleted in
                // that order, and all three are cleared on either path.
                val alreadyInitialized = FilmPipeline.initialized
                val lutTextures = FilmPipeline.lutTextures
                val derivedCache = FilmPipeline.derivedCache
                val bitmapTextures = FilmPipeline.bitmapTextures
                val context = FilmPipeline.pipeline
                if (context != null) {
                    try {
                        context.makeCurrent()
                        GLES20.glFinish()
                        val iterator = bitmapTextures.values.iterator()
                        while (iterator.hasNext()) {
                            val value = iterator.next().toInt()
                            if (value != 0) {
                                GLES20.glDeleteTextures(1, intArrayOf(value), 0)
                            }
                        }
                        val iterator2 = derivedCache.values.iterator()
                        while (iterator2.hasNext()) {
                            val value = iterator2.next().toInt()
                            if (value != 0) {
                                GLES20.glDeleteTextures(1, intArrayOf(value), 0)
                            }
                        }
                        val iterator3 = lutTextures.values.iterator()
                        while (iterator3.hasNext()) {
                            val value = iterator3.next().toInt()
                            if (value != 0) {
                                GLES20.glDeleteTextures(1, intArrayOf(value), 0)
                            }
                        }
                        FilmPipeline.shaderSources?.release()
                        FilmPipeline.framePass?.release()
                    } finally {
                        bitmapTextures.clear()
                        derivedCache.clear()
                        lutTextures.clear()
                        FilmPipeline.shaderSources = null
                        FilmPipeline.framePass = null
                        FilmPipeline.pipeline = null
                        alreadyInitialized.set(false)
                        context.release()
                    }
                } else {
                    bitmapTextures.clear()
                    derivedCache.clear()
                    lutTextures.clear()
                    FilmPipeline.shaderSources = null
                    FilmPipeline.framePass = null
                    FilmPipeline.pipeline = null
                    alreadyInitialized.set(false)
                    context?.release()
                }
            }

            8 -> {
                // Mode 8 has no texture maps and no glFinish: makeCurrent is skipped when there is
                // no context, but the renderer is released either way, and the fields and flag are
                // reset in finally.
                val alreadyInitialized = GpuRawContext.initialized
                val context = GpuRawContext.glContext
                try {
                    context?.makeCurrent()
                    GpuRawContext.renderer?.release()
                } finally {
                    GpuRawContext.renderer = null
                    GpuRawContext.glContext = null
                    alreadyInitialized.set(false)
                    context?.release()
                }
            }

            9 -> {
                // Mode 9 initializes GpuRawContext and discards any exception, so a failed
                // initialization still lets this runnable return normally.
                runCatching { GpuRawContext.initialize() }
            }

            10 -> {
                // Mode 10 tears down BitmapTextureCache, whose lutHandles map holds raw texture
                // ids while textureEntries holds objects carrying a textureId; both kinds are
                // deleted before the renderer is released.
                val alreadyInitialized = BitmapTextureCache.initialized
                val textureEntries = BitmapTextureCache.textureEntries
                val context = BitmapTextureCache.gpuPipeline
                if (context != null) {
                    try {
                        context.makeCurrent()
                        GLES20.glFinish()
                        val iterator = BitmapTextureCache.lutHandles.values.iterator()
                        while (iterator.hasNext()) {
                            val value = iterator.next().toInt()
                            if (value != 0) {
                                GLES20.glDeleteTextures(1, intArrayOf(value), 0)
                            }
                        }
                        val iterator2 = textureEntries.values.iterator()
                        while (iterator2.hasNext()) {
                            val textureId = iterator2.next().textureId
                            if (textureId != 0) {
                                GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
                            }
                        }
                        BitmapTextureCache.renderer?.release()
                    } finally {
                        BitmapTextureCache.lutHandles.clear()
                        textureEntries.clear()
                        // cacheBytes is zeroed together with clearing the entries, so the byte
                        // count matches an empty cache even when there was no context.
                        BitmapTextureCache.cacheBytes = 0
                        BitmapTextureCache.renderer = null
                        BitmapTextureCache.gpuPipeline = null
                        alreadyInitialized.set(false)
                        context.release()
                    }
                } else {
                    BitmapTextureCache.lutHandles.clear()
                    textureEntries.clear()
                    BitmapTextureCache.cacheBytes = 0
                    BitmapTextureCache.renderer = null
                    BitmapTextureCache.gpuPipeline = null
                    alreadyInitialized.set(false)
                    context?.release()
                }
            }

            11 -> {
                // initRenderer must run first, because initPrograms is called on the renderer it
                // leaves in place and is skipped if that renderer is still null.
                BitmapTextureCache.initRenderer()
                BitmapTextureCache.renderer?.initPrograms()
            }

            12 -> {
                // Mode 12 tears down StreetRRuntime, deleting cached LUT textures and then the
                // renderer's GL programs and framebuffer directly, before releasing the pipeline.
                val alreadyInitialized = StreetRRuntime.initialized
                val lutTextureCache = StreetRRuntime.lutTextureCache
                val context = StreetRRuntime.context
                if (context != null) {
                    try {
                        context.makeCurrent()
                        GLES20.glFinish()
                        val iterator = lutTextureCache.values.iterator()
                        while (iterator.hasNext()) {
                            val value = iterator.next().toInt()
                            if (value != 0) {
                                GLES20.glDeleteTextures(1, intArrayOf(value), 0)
                            }
                        }
                        StreetRRuntime.renderer?.let { renderer ->
                            val programs = intArrayOf(renderer.program, renderer.vignetteProgram, renderer.passthroughProgram)
                            // The three program ids are deleted in one pass, skipping zero, which
                            // GL reserves for no program.
                            for (programId in programs) {
                                if (programId != 0) {
                                    GLES20.glDeleteProgram(programId)
                                }
                            }
                            // The ids are zeroed on the renderer so anything still holding this
                            // renderer does not find names that GL may hand out again.
                            renderer.program = 0
                            renderer.vignetteProgram = 0
                            renderer.passthroughProgram = 0
                            // Framebuffer 0 is the default framebuffer owned by the window system,
                            // so it is never passed to glDeleteFramebuffers.
                            if (renderer.framebuffer != 0) {
                                GLES20.glDeleteFramebuffers(1, intArrayOf(renderer.framebuffer), 0)
                                renderer.framebuffer = 0
                            }
                        }
                        StreetRRuntime.pipeline?.release()
                    } finally {
                        lutTextureCache.clear()
                        StreetRRuntime.renderer = null
                        StreetRRuntime.pipeline = null
                        StreetRRuntime.context = null
                        alreadyInitialized.set(false)
                        context.release()
                    }
                } else {
                    lutTextureCache.clear()
                    StreetRRuntime.renderer = null
                    StreetRRuntime.pipeline = null
                    StreetRRuntime.context = null
                    alreadyInitialized.set(false)
                    context?.release()
                }
            }

            13 -> {
            }

            else ->
                Tracer.record(
                    UploadConfig.spec,
                    EventAttributeSupplier(16),
                )
        }
    }
}
