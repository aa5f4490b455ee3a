/*
 * Returns the activity's ViewModelStore when action is 0 and its default ViewModel creation extras
 * for any other action.
 */
package app.camera3

import ai.ellalin.lumaq.ImageProcessActivity

class ImageProcessStoreProvider(
    private val activity: ImageProcessActivity,
    private val action: Int
) : Function0<Any?> {
    override fun invoke(): Any? = when (action) {
        0 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
