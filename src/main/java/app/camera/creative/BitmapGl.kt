package app.camera.creative

import java.util.function.Consumer

/** Told of each applied creative intent; the overlay takes no step of its own for it. */
class BitmapGl : Consumer<Any?> {
  override fun accept(value: Any?) {
  }
}
