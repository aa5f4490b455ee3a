/*
 * Handles selection events from the camera overlay in one of two modes. In mode 0 it forwards a
 * change to Flutter over a pigeon channel, choosing the V4, V3 or V2 selectionChanged channel from
 * the controller's flags. The payload it sends is, in the same order, the mode state, the received
 * snapshot or the controller's own snapshot. In any other mode the value is a material id: the
 * click is tracked, the swipe hint is hidden and the id goes to the owner's effect listener.
 */
package app.camera.creative

import channels.Messenger
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera2.CameraCreativeSnapshotV3
import app.camera2.LazyDecoderHolder
import app.camera2.LazyEncoderHolder
import app.camera2.LazyWriterHolder
import app.devicemodel.RelightSyncHelper
import java.util.function.Consumer

class SelectionChangedListener(
    val owner: CameraOverlayController,
    val mode: Int,
) : Consumer<Any?> {
    override fun accept(value: Any?) {
        when (mode) {
            0 -> {
                // The cast runs before a branch is chosen, so a value that is not a
                // CameraCreativeSnapshotV3 throws even when the V4 or V2 branch would not use it.
                val snapshotV3 = value as CameraCreativeSnapshotV3
                val controller = owner.controller
                val flutterAppReference = owner.engine
                // With no engine or no binary messenger, nothing is sent and the method returns
                // quietly.
                val messenger =
                    flutterAppReference
                        ?.dartExecutor
                        ?.binaryMessenger as Messenger?
                        ?: return
                // animalSupported is checked first, so it wins when legacyEnabled is also true; V2
                // is reached only when both are false.
                when {
                    controller.animalSupported -> {
                        val modeState = controller.currentModeState()
                        // The reply callback does nothing, so whatever result comes back for the
                        // message is ignored.
                        val callback: (Result<Unit>) -> Unit = {}
                        val channelName =
                            "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeFlutterApiV4.selectionChanged"
                        val createdEvent =
                            RelightSyncHelper(
                                messenger,
                                channelName,
                                LazyWriterHolder.lazyWriter.value,
                            )
                        // The payload is a one-element argument list, paired with the channel name
                        // and the empty callback.
                        createdEvent.putAsync(
                            listOf(modeState),
                            androidx.constraintlayout.core.state.a_2(9, channelName, callback),
                        )
                    }

                    controller.legacyEnabled -> {
                        val callback: (Result<Unit>) -> Unit = {}
                        val channelName =
                            "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeFlutterApiV3.selectionChanged"
                        val asyncMessageQueue =
                            RelightSyncHelper(
                                messenger,
                                channelName,
                                LazyEncoderHolder.lazyEncoder.value,
                            )
                        asyncMessageQueue.putAsync(
                            listOf(snapshotV3),
                            androidx.constraintlayout.core.state.a_2(8, channelName, callback),
                        )
                    }

                    else -> {
                        val snapshot = controller.snapshot()
                        val callback: (Result<Unit>) -> Unit = {}
                        val channelName =
                            "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeFlutterApiV2.selectionChanged"
                        val messageEncodeCallbackQueue =
                            RelightSyncHelper(
                                messenger,
                                channelName,
                                LazyDecoderHolder.lazyDecoder.value,
                            )
                        messageEncodeCallbackQueue.putAsync(
                            listOf(snapshot),
                            androidx.constraintlayout.core.state.a_2(7, channelName, callback),
                        )
                    }
                }
            }

            else -> {
                val materialId = value as Int
                AnalyticsTracker.track(AnalyticsEvent.SHINE_SWITCH_CLICK)
                owner.swipeHintHelper.hide()
                // The id is forwarded only when an effect listener is set, while tracking and
                // hiding the hint happen regardless.
                owner.effectListenerRef?.accept(materialId)
            }
        }
    }
}
