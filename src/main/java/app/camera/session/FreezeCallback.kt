/*
 * Boolean result handler tied to one AnimalCreativeStrategy epoch: results from an older epoch or
 * an inactive owner are dropped, and otherwise true stores result as freezeResult before the value
 * is forwarded.
 */
package app.camera.session

import pelnerex.gallery.PreparedSelection
import app.camera3.CaptureResultHandler2
import java.util.function.Consumer

class FreezeCallback(
    val sequence: Long,
    val owner: AnimalCreativeStrategy,
    val result: PreparedSelection,
    val callback: CaptureResultHandler2,
) : Consumer<Boolean> {
    override fun accept(value: Boolean) {
        if (sequence != owner.epoch || !owner.active) {
            return
        }
        if (value) {
            owner.freezeResult = result
        }
        callback.accept(value)
    }
}
