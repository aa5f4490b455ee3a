/*
 * Holds a main-looper Handler: mode 1 makes an async handler, and any other mode a plain one.
 */
package app.camera.session

import android.os.Handler
import android.os.Looper

class MainHandler(mode: Int) {
    val handler: Handler =
        if (mode == 1) Handler.createAsync(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
}
