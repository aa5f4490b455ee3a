package ai.ellalin.lumaq.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.image.ImageDispatchFunction
import app.relight.QrCameraView
import app.ui.common.LumaQBackButton
import app.ui.theme.LumaQBackground

/**
 * Full-screen back-camera preview that decodes QR codes; the first decoded text is returned to
 * the caller as the activity result. The camera runs only while the screen is started.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun QrScannerScreen(activity: LumaQRelightDebugQrScannerActivity) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val cameraError = remember { mutableStateOf("") }
    val cameraView = remember { mutableStateOf<QrCameraView?>(null) }
    val onQrDecoded = remember { ImageDispatchFunction(activity, 27) as (String) -> Unit }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                cameraView.value?.start()
            } else if (event == Lifecycle.Event.ON_STOP) {
                cameraView.value?.stop()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            cameraView.value?.stop()
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(LumaQBackground)) {
        AndroidView(
            factory = { context ->
                // The view is kept in every case but started here only once the screen is started.
                QrCameraView(context, onQrDecoded) { error -> cameraError.value = error.message.orEmpty() }.also { view ->
                    cameraView.value = view
                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        view.start()
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        LumaQBackButton({ activity.finish() }, Modifier.statusBarsPadding().padding(16.dp))
        if (cameraError.value.isNotEmpty()) {
            Text(
                text = cameraError.value,
                color = Color(0xFFF2F2F2),
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
        }
    }
}
