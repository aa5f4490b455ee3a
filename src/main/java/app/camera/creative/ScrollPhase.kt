package app.camera.creative

import ai.ellalin.lumaq.flutter.LumaQFlutterActivity
import java.lang.ref.WeakReference

/** The Flutter page activity now in front; a newer one finishes the previous. */
object ScrollPhase {
    var current = WeakReference<LumaQFlutterActivity>(null)
}
