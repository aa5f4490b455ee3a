package com.google.mediapipe.tasks.core

import app.camera.creative.CameraOverlayController
import app.camera3.ResultConsumer
import java.util.function.Consumer

/**
 * The creative camera's effect-changed callback (kind 2): the new effect goes to the camera
 * screen's effect listener, which applies it on the UI thread.
 */
class c_2<T>(
    @JvmField val overlay: CameraOverlayController,
    @JvmField val listener: ResultConsumer,
    @JvmField val kind: Int,
) : Consumer<T> {

    override fun accept(value: T) {
        listener.accept(value)
    }
}
