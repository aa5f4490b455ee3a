/*
 * Builds a full-screen loading overlay in code and tells EngineBridge, through runOnMain, when
 * this activity is created and destroyed. The route request id comes from the intent extra
 * "lumaq.flutter.route_request_id"; if the extra is missing, an empty string is sent instead. The
 * two ActivityStateAction calls pass the id and the activity in opposite orders. Because those
 * argument types differ, the create and destroy notices go to different constructors. The view
 * fields are lateinit and are assigned only in onCreate, so showLoading checks them before it
 * touches the views.
 */
package ai.ellalin.lumaq.flutter

import ai.ellalin.lumaq.R
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.camera.creative.ActivityStateAction
import app.camera.creative.EngineBridge
import ui.BaseActivity

class LumaQFlutterActivity : BaseActivity() {
    lateinit var overlay: FrameLayout
    lateinit var progress: ProgressBar
    lateinit var message: TextView
    lateinit var closeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overlay = FrameLayout(this).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.lumaq_page_background))
            // Making the overlay clickable and focusable means it takes the touches itself, so the
            // views underneath it do not get them.
            isClickable = true
            isFocusable = true
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        progress = ProgressBar(this)
        message = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.white))
            textSize = 16f
        }
        closeButton = Button(this).apply {
            setText(R.string.common_close)
            // Finishing the activity leads to onDestroy, which sends the matching state notice to
            // EngineBridge.
            setOnClickListener { finish() }
        }
        content.addView(progress, LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dpToPx(20)
        })
        content.addView(message, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dpToPx(20) })
        content.addView(closeButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        overlay.addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ).apply {
            leftMargin = dpToPx(32); rightMargin = dpToPx(32)
        })
        // addContentView lays the overlay over whatever content view is already set instead of
        // replacing it, and it fills the whole window.
        addContentView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // This call must come after the overlay has been assigned, because showLoading returns
        // early while the overlay is still uninitialized.
        showLoading()
        EngineBridge.runOnMain(ActivityStateAction(intent.getStringExtra("lumaq.flutter.route_request_id").orEmpty(), this))
    }

    override fun onDestroy() {
        EngineBridge.runOnMain(ActivityStateAction(this, intent.getStringExtra("lumaq.flutter.route_request_id").orEmpty()))
        super.onDestroy()
    }

    fun showLoading() {
        // showLoading is public, so it can be called before onCreate has built the views; in that
        // case it returns without doing anything.
        if (!::overlay.isInitialized) return
        overlay.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        message.setText(R.string.flutter_container_loading)
        // The close button is hidden while loading is shown; nothing in this class makes it
        // visible again.
        closeButton.visibility = View.GONE
    }

    /**
     * Density scales dp to pixels and toInt cuts off the fraction; for example, 40 dp at density
     * 2.75 gives 110 px, and 32 dp at 1.5 gives 48 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
