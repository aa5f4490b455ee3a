/*
 * Hosts the colour-match editor screen. The PhotoViewModel is created lazily from a store and
 * creation extras supplied by ImageProcessStoreProvider, and onCreate sets the Compose content.
 * Picking an image takes two steps through two launchers. pickImage records which image is wanted
 * and requests the media read permission. ImagePickCallback instances then receive the permission
 * answer and the picked Uri.
 */
package ai.ellalin.lumaq

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.RecyclerView
import app.camera3.ImagePickCallback
import app.camera3.ImageProcessContentLambda
import app.camera3.ImageProcessStoreProvider
import app.photo.PhotoViewModel

/** The colour-match editor: a source image is matched to the colours of a reference image. */
@Suppress("UNCHECKED_CAST")
class ImageProcessActivity : ComponentActivity() {
    /**
     * ViewModelLazy builds the PhotoViewModel on the first read of value. It uses the activity's
     * default factory together with the store and extras from the two provider instances.
     */
    val viewModel: Lazy<PhotoViewModel> = ViewModelLazy(
        PhotoViewModel::class,
        { ImageProcessStoreProvider(this, 0).invoke() as ViewModelStore },
        { defaultViewModelProviderFactory },
        { ImageProcessStoreProvider(this, 1).invoke() as CreationExtras },
    )
    var selectedImageUri: Uri? = null

    /** True while the pick in progress is for the source image, false for the reference. */
    var imageAccessRequested = false
    var filterThumbnailAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Both launchers are registered as field initialisers, which runs before the activity is
     * started, as the activity result API requires.
     */
    val pickImageLauncher: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        ImagePickCallback(this, 0) as ActivityResultCallback<Uri?>,
    )
    val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ImagePickCallback(this, 1) as ActivityResultCallback<Boolean>,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = composableLambdaInstance(-1204557331, true, ImageProcessContentLambda(this, 1)) as @Composable () -> Unit)
    }

    /** Asks for image access; the picker opens once it is granted. */
    fun pickImage(source: Boolean) {
        // The flag is set before the launch, so it already holds the right value when the
        // asynchronous permission result comes back.
        imageAccessRequested = source
        // From Android 13 (API 33) image access uses READ_MEDIA_IMAGES. Older versions need
        // READ_EXTERNAL_STORAGE.
        permissionLauncher.launch(
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE,
        )
    }
}
