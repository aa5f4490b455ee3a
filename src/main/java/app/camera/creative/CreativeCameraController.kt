/*
 * Holds the creative camera's selected effect and an animal mode layered over it, and reports both
 * to an overlay in two contract forms: V3 with four effects and V4 with the animal as a fifth
 * mode. Swipes, overlay intents and animal picks all end in applyEffect or activateAnimal, which
 * raise stateVersion on a real change and push a V3 snapshot to onSnapshotChanged. The V3 snapshot
 * shows only the underlying effect, while the V4 one reports ANIMAL whenever animal mode is on.
 */
package app.camera.creative

import ai.ellalin.lumaq.diagnostics.DiagnosticsAction
import app.camera2.CameraCreativeEffect
import app.camera2.CameraCreativeEffectV3
import app.camera2.CameraCreativeEffectV4
import app.camera2.CameraCreativeHandshakeRequestV3
import app.camera2.CameraCreativeHandshakeRequestV4
import app.camera2.CameraCreativeHandshakeResponseV3
import app.camera2.CameraCreativeHandshakeResponseV4
import app.camera2.CameraCreativeIntentV3
import app.camera2.CameraCreativeIntentV4
import app.camera2.CameraCreativeSnapshot
import app.camera2.CameraCreativeSnapshotV3
import app.camera2.CameraCreativeSnapshotV4
import app.camera3.CameraActionRunnable
import app.camera3.ConditionSupplier
import com.google.mediapipe.tasks.core.c_2
import diagnostics.Tracer

class CreativeCameraController(
    val onEffectChanged: c_2<CameraCreativeEffectV3>,
    val onSnapshotChanged: SelectionChangedListener,
    val onIntentApplied: BitmapGl,
    val onMaterialChanged: SelectionChangedListener,
    val onAnimalActivated: CameraActionRunnable,
    val animalAvailable: ConditionSupplier,
    val onAnimalClicked: CleanupRunnable,
) {
    /**
     * Raised by one on each real change in applyEffect or activateAnimal, and sent as the version
     * or revision of every snapshot.
     */
    var stateVersion = 0L
    var legacyEnabled = false
    var animalSupported = false
    /**
     * While true, the V4 snapshot reports ANIMAL and effect keeps the last chosen effect; only
     * applyEffect clears it.
     */
    var animalActive = false
    var effect = CameraCreativeEffectV3.NONE
    val stateRefresher = DiagnosticsAction(this, 5)
    /**
     * Starts at 3 so the first rotateSparkle gives (3 % 3) + 1 = 1.
     */
    var sparkleCounter = 3L

    companion object {
        val allEffects = listOf(
            CameraCreativeEffectV3.NONE,
            CameraCreativeEffectV3.POSTCARD,
            CameraCreativeEffectV3.RETRO_SPARKLE,
            CameraCreativeEffectV3.STAR_COLLAGE,
        )
        val sparkleEffects = listOf(
            CameraCreativeEffectV3.NONE,
            CameraCreativeEffectV3.RETRO_SPARKLE,
            CameraCreativeEffectV3.STAR_COLLAGE,
        )
        val allModes = listOf(
            CameraCreativeEffectV4.NONE,
            CameraCreativeEffectV4.ANIMAL,
            CameraCreativeEffectV4.POSTCARD,
            CameraCreativeEffectV4.RETRO_SPARKLE,
            CameraCreativeEffectV4.STAR_COLLAGE,
        )
        /** What a vertical swipe on the preview steps through: with animal support, the four effects then the animal. */
        @JvmField val GROUP_ORDER = listOf(
            CameraCreativeEffectV4.NONE,
            CameraCreativeEffectV4.POSTCARD,
            CameraCreativeEffectV4.RETRO_SPARKLE,
            CameraCreativeEffectV4.STAR_COLLAGE,
            CameraCreativeEffectV4.ANIMAL,
        )
        /** Without animal support: every effect once the overlay has negotiated, else the sparkle ones. */
        @JvmField val EXTENDED_EFFECTS = GROUP_ORDER - CameraCreativeEffectV4.ANIMAL
        /**
         * List subtraction keeps order: EXTENDED_EFFECTS is NONE, POSTCARD, RETRO_SPARKLE,
         * STAR_COLLAGE, and this is NONE, RETRO_SPARKLE, STAR_COLLAGE.
         */
        @JvmField val BASIC_EFFECTS = EXTENDED_EFFECTS - CameraCreativeEffectV4.POSTCARD
    }

    /** A swipe's pick, applied as the overlay's own intent would be (no request id to check). */
    fun selectEffect(mode: CameraCreativeEffectV4) {
        if (mode == CameraCreativeEffectV4.ANIMAL) return selectExtraGroup()
        // Relies on each non-animal V4 name matching a V3 name; a V4 constant with no V3 twin
        // would make valueOf throw IllegalArgumentException.
        val next = CameraCreativeEffectV3.valueOf(mode.name)
        // onIntentApplied fires even when the effect is unchanged and applyEffect returns early.
        onIntentApplied.accept(next)
        applyEffect(next)
    }

    /** The group after the effects: the animal, when it can be had now. */
    fun selectExtraGroup() {
        // Unlike the ANIMAL intent in applyModeIntent, an unavailable animal is ignored here
        // without an error.
        if (!animalAvailable.getAsBoolean()) return
        onAnimalClicked.run()
        activateAnimal()
    }

    /** Ends a swipe: the overlay gets the current state, also when the swipe selected nothing. */
    fun commitSelection() {
        // The V3 snapshot carries the underlying effect, so while animal mode is on it does not
        // show ANIMAL.
        onSnapshotChanged.accept(currentIntentState())
    }

    fun applyIntent(intent: CameraCreativeIntentV3): CameraCreativeSnapshotV3 {
        // The id must have a non-blank character and at most 64 characters, so a blank or
        // 65-character id throws IllegalArgumentException before any listener runs.
        require(intent.requestId.isNotBlank() && intent.requestId.length <= 64) { "Invalid creative camera request id" }
        onIntentApplied.accept(intent.effect)
        applyEffect(intent.effect)
        return currentIntentState()
    }

    fun applyModeIntent(intent: CameraCreativeIntentV4): CameraCreativeSnapshotV4 {
        require(intent.requestId.isNotBlank() && intent.requestId.length <= 64) { "Invalid creative camera request id" }
        when (intent.effect) {
            CameraCreativeEffectV4.ANIMAL -> {
                // Throws IllegalStateException before onAnimalClicked runs, so an unavailable
                // animal leaves state untouched.
                check(animalAvailable.getAsBoolean()) { "animal_unavailable" }
                onAnimalClicked.run()
                activateAnimal()
            }

            CameraCreativeEffectV4.NONE -> {
                onIntentApplied.accept(CameraCreativeEffectV3.NONE)
                applyEffect(CameraCreativeEffectV3.NONE)
            }

            CameraCreativeEffectV4.POSTCARD -> {
                onIntentApplied.accept(CameraCreativeEffectV3.POSTCARD)
                applyEffect(CameraCreativeEffectV3.POSTCARD)
            }

            CameraCreativeEffectV4.RETRO_SPARKLE -> {
                onIntentApplied.accept(CameraCreativeEffectV3.RETRO_SPARKLE)
                applyEffect(CameraCreativeEffectV3.RETRO_SPARKLE)
            }

            CameraCreativeEffectV4.STAR_COLLAGE -> {
                onIntentApplied.accept(CameraCreativeEffectV3.STAR_COLLAGE)
                applyEffect(CameraCreativeEffectV3.STAR_COLLAGE)
            }
        }
        return currentModeState()
    }

    fun rotateSparkle(): Long {
        // The check looks only at effect, so it also passes while animal mode is layered over
        // RETRO_SPARKLE.
        check(effect == CameraCreativeEffectV3.RETRO_SPARKLE) { "sparkle_not_selected" }
        // Cycles 1, 2, 3: 3 gives 1, 1 gives 2, 2 gives 3. The listener sees the new value before
        // the counter stores it, so if the listener throws the counter stays.
        val next = (sparkleCounter % 3L) + 1L
        onMaterialChanged.accept(next.toInt())
        sparkleCounter = next
        Tracer.record(CreativeEventSpecs.switchMaterialSpec) { next }
        return sparkleCounter
    }

    fun negotiateV3(request: CameraCreativeHandshakeRequestV3): CameraCreativeHandshakeResponseV3 {
        val version = 3L
        // The handshake is on only when the requested range covers version 3: min 2 and max 4
        // pass, min 4 fails.
        val enabled = request.minimumContractVersion <= version &&
            request.maximumContractVersion >= version
        legacyEnabled = enabled
        // A V3 handshake always turns animal support off, even after a V4 one turned it on.
        animalSupported = false
        val capabilities = if (enabled) {
            // The filter keeps the offered order and drops any requested capability not in this
            // list.
            listOf(
                "camera.creative.selection.v3",
                "camera.creative.sparkle_material.v1",
            ).filter(request.requestedCapabilities::contains)
        } else {
            emptyList()
        }
        // A refused handshake still returns the current snapshot, with version 0 and no
        // capabilities.
        return CameraCreativeHandshakeResponseV3(
            negotiatedContractVersion = if (enabled) version else 0L,
            capabilities = capabilities,
            snapshot = currentIntentState(),
        )
    }

    fun negotiateV4(request: CameraCreativeHandshakeRequestV4): CameraCreativeHandshakeResponseV4 {
        val version = 4L
        val enabled = request.minimumContractVersion <= version &&
            request.maximumContractVersion >= version
        legacyEnabled = enabled
        animalSupported = enabled
        val capabilities = if (enabled) {
            listOf(
                "camera.creative.selection.v4",
                "camera.creative.sparkle_material.v1",
                "camera.creative.animal.v1",
            ).filter {
                // The animal capability is granted only if it was requested and animalAvailable is
                // true at handshake time.
                it in request.requestedCapabilities && (it != "camera.creative.animal.v1" || animalAvailable.getAsBoolean())
            }
        } else {
            emptyList()
        }
        return CameraCreativeHandshakeResponseV4(
            negotiatedContractVersion = if (enabled) version else 0L,
            capabilities = capabilities,
            snapshot = currentModeState(),
        )
    }

    fun snapshot() = CameraCreativeSnapshot(
        when (effect) {
            // POSTCARD is reported as NONE in this oldest form, and animal mode is not reflected.
            CameraCreativeEffectV3.NONE,
            CameraCreativeEffectV3.POSTCARD,
            -> CameraCreativeEffect.NONE

            CameraCreativeEffectV3.RETRO_SPARKLE -> {
                CameraCreativeEffect.RETRO_SPARKLE
            }

            CameraCreativeEffectV3.STAR_COLLAGE -> {
                CameraCreativeEffect.STAR_COLLAGE
            }
        },
        stateVersion,
    )

    fun currentIntentState() = CameraCreativeSnapshotV3(effect, stateVersion)

    fun currentModeState() = CameraCreativeSnapshotV4(
        effect = if (animalActive) {
            CameraCreativeEffectV4.ANIMAL
        } else {
            when (effect) {
                CameraCreativeEffectV3.NONE -> {
                    CameraCreativeEffectV4.NONE
                }

                CameraCreativeEffectV3.POSTCARD -> {
                    CameraCreativeEffectV4.POSTCARD
                }

                CameraCreativeEffectV3.RETRO_SPARKLE -> {
                    CameraCreativeEffectV4.RETRO_SPARKLE
                }

                CameraCreativeEffectV3.STAR_COLLAGE -> {
                    CameraCreativeEffectV4.STAR_COLLAGE
                }
            }
        },
        revision = stateVersion,
    )

    fun activateAnimal() {
        // A repeat activation runs onAnimalActivated again but neither raises stateVersion nor
        // sends a snapshot.
        if (animalActive) {
            onAnimalActivated.run()
            return
        }
        animalActive = true
        stateVersion += 1L
        onSnapshotChanged.accept(currentIntentState())
        onAnimalActivated.run()
    }

    fun applyEffect(newEffect: CameraCreativeEffectV3) {
        // Picking the current effect is a no-op only outside animal mode. With POSTCARD selected
        // and animal on, applyEffect(POSTCARD) leaves animal mode and raises stateVersion by one.
        if (newEffect == effect && !animalActive) return
        animalActive = false
        effect = newEffect
        stateVersion += 1L
        onEffectChanged.accept(effect)
        onSnapshotChanged.accept(currentIntentState())
        Tracer.record(CreativeEventSpecs.applyEffectSpec) { newEffect.name }
    }
}
