/*
 * Packs several closures into one () -> Unit class, where the id chooses the body and the four
 * untyped capture slots are cast per branch. A caller must pass objects of the types the chosen id
 * expects, or invoke throws ClassCastException. Ids 0 to 2 complete the mobile-data consent prompt
 * of PolaroidRelightActivity with a fixed choice. Any other id decides which folder holds the face
 * data for a photo file.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import androidx.compose.runtime.MutableState
import app.relight.ConsentChoice
import java.io.File
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class RelightTask(
    @JvmField val firstCapture: Serializable?,
    @JvmField val secondCapture: Any?,
    @JvmField val thirdCapture: Any?,
    @JvmField val fourthCapture: Any?,
    @JvmField val id: Int
) : () -> Unit {
    override fun invoke() {
        when (id) {
            0 -> {
                // Ids 0 and 2 both decline with the final flag true; id 1 accepts with the flag
                // false. All three pass the same flag, activity, result holder and latch through
                // unchanged.
                val accepted = firstCapture as AtomicBoolean
                val activity = secondCapture as PolaroidRelightActivity
                val result = thirdCapture as AtomicReference<ConsentChoice?>
                val latch = fourthCapture as CountDownLatch
                PolaroidRelightActivity.activeInstance
                PolaroidRelightActivity.completeMobileDataPrompt(accepted, activity, result, latch, ConsentChoice.DECLINED, true)
            }
            1 -> {
                val accepted = firstCapture as AtomicBoolean
                val activity = secondCapture as PolaroidRelightActivity
                val result = thirdCapture as AtomicReference<ConsentChoice?>
                val latch = fourthCapture as CountDownLatch
                PolaroidRelightActivity.activeInstance
                PolaroidRelightActivity.completeMobileDataPrompt(accepted, activity, result, latch, ConsentChoice.ACCEPTED, false)
            }
            2 -> {
                val accepted = firstCapture as AtomicBoolean
                val activity = secondCapture as PolaroidRelightActivity
                val result = thirdCapture as AtomicReference<ConsentChoice?>
                val latch = fourthCapture as CountDownLatch
                PolaroidRelightActivity.activeInstance
                PolaroidRelightActivity.completeMobileDataPrompt(accepted, activity, result, latch, ConsentChoice.DECLINED, true)
            }
            else -> {
                // Any id other than 0, 1 or 2 lands here, including negative ids.
                val photoFile = firstCapture as File?
                val faceDir = secondCapture as MutableState<File?>
                val allowedDirs = thirdCapture as List<File>
                val onNoPendingFaceBitmap = fourthCapture as () -> Unit
                val parentFile = photoFile?.parentFile
                // The parent folder is kept only when the file lies under a listed path
                // and no listed file already shares that parent folder.
                val selectedDir = if (
                    photoFile != null && parentFile != null &&
                    allowedDirs.any { allowed -> photoFile.path.startsWith(allowed.path.trimEnd(File.separatorChar) + File.separator) } &&
                    allowedDirs.none { allowed -> parentFile.path == allowed.parentFile?.path }
                ) {
                    // Example: with allowed path /data/a and photo /data/a/x/p.jpg, the prefix is
                    // /data/a/ and the parent /data/a/x differs from /data, so /data/a/x is
                    // chosen. A photo at /data/ab/p.jpg fails the prefix test.
                    parentFile
                } else {
                    null
                }
                // The state is written on every run, so a previous selection is cleared to null
                // when the checks fail.
                faceDir.value = selectedDir
                // The callback runs only when there is no photo file; a file that fails the folder
                // checks does not trigger it.
                if (photoFile == null) {
                    onNoPendingFaceBitmap()
                }
            }
        }
    }
}
