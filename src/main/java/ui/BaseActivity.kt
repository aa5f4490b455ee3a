package ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.camera.overlay.PlatformViewRegistry
import app.view.bridge.BridgeView
import app.view.bridge.OpaqueBridgeView

/**
 * The base of the Flutter container page, which lays its own overlay over the content: the content is a Flutter view
 * of the engine cached as lumaq4_flutter_engine (none while no engine is cached).
 */
open class BaseActivity : AppCompatActivity() {
    var flutterView: BridgeView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = a3.l_2.c?.a?.get("lumaq4_flutter_engine") as PlatformViewRegistry? ?: return
        val view = BridgeView(this, OpaqueBridgeView(this))
        setContentView(view)
        view.attachToEngine(engine)
        flutterView = view
    }

    /** Detaches the page's view so the overlay's view can have the engine again. */
    override fun onDestroy() {
        flutterView?.dispose()
        flutterView = null
        super.onDestroy()
    }
}
