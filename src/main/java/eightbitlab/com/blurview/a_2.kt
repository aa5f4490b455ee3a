package eightbitlab.com.blurview

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import android.view.ViewTreeObserver

/** Holds the preview's first frame until the pager has laid out the initial page, then detaches. */
class a_2(val activity: PolaroidPhotoPreviewActivity, val kind: Int) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (activity.previewPager.childCount == 0) return false
        activity.removePreDrawListener()
        return true
    }
}
