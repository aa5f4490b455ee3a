package io.flutter.embedding.engine.renderer

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.annotation.RequiresApi

/** Typed intent extra reads of API 33+ for the share screens. */
object c_2 {
    /** The shared image of ACTION_SEND. */
    @JvmStatic
    @RequiresApi(33)
    fun r(intent: Intent): Any? = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)

    /** The shared images of ACTION_SEND_MULTIPLE. */
    @JvmStatic
    @RequiresApi(33)
    fun j(intent: Intent): ArrayList<Uri>? = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)

    /** The share sheet's result (API 35). */
    @JvmStatic
    @RequiresApi(35)
    fun <T> i(intent: Intent, type: Class<T>): Any? = intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT, type)

    /** The component the share sheet chose. */
    @JvmStatic
    @RequiresApi(33)
    fun h(intent: Intent): Any? = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
}
