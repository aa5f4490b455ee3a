package ai.ellalin.lumaq.ui.widgets

import ai.ellalin.lumaq.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.inputmethod.TaggedCallbackAdapter
import app.lumaq.support.LumaUtils
import app.postcard.ButtonClickListener
import app.postcard.CarouselListener

/**
 * The onboarding home shown before the camera is allowed: the sample carousel, the shutter and the
 * permission prompt of view_onboarding_home_embedded (shown once the camera was refused). Their events go
 * to actionHandler: a committed sample swipe to onSettled, the shutter to onPrevious, the prompt's
 * Authorize button to onNext.
 */
class OnboardingHomeEmbeddedView(context: Context) : FrameLayout(context) {
    @JvmField var actionHandler: CarouselListener? = null

    /**
     * The home's (route, extra) action callback; setting it routes the events to it as
     * "sample_swipe", "shutter" and "grant_permission".
     */
    var homeActionHandler: ((String, Any?) -> Unit)? = null
        set(value) {
            field = value
            actionHandler = value?.let { handler ->
                object : CarouselListener {
                    override fun onSettled() = handler("sample_swipe", null)
                    override fun onPrevious() = handler("shutter", null)
                    override fun onNext() = handler("grant_permission", null)
                }
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_onboarding_home_embedded, this, true)
        findViewById<OnboardingHomeEmbeddedSampleCarouselView?>(R.id.onboarding_home_embedded_carousel)
            ?.setOnManualSwipeCommittedListener(TaggedCallbackAdapter(this, 0))
        findViewById<View?>(R.id.onboarding_home_embedded_shutter)?.setOnClickListener(ButtonClickListener(this, 0))
        findViewById<CameraPermissionPromptView?>(R.id.onboarding_home_embedded_permission_prompt)?.apply {
            setOnAuthorizeClickListener(ButtonClickListener(this@OnboardingHomeEmbeddedView, 1))
            // After a camera refusal (the camera returns here) the prompt shows with its notice card.
            if (LumaUtils.getCameraPermissionDenialCount() > 0) { visibility = VISIBLE; setPermissionContentVisible(true) }
        }
    }
}
