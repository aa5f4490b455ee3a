/*
 * Shows a full-screen transparent dialog with a bottom bar holding a text field for a postcard
 * quote, a save button and a random button. Every edit, and the final text on dismiss, passes
 * through updateQuote, which caps the length and reports each result through onQuoteChanged. The
 * bar turns opaque after a delay or once the keyboard settles at a new height. On API 30 and up,
 * translation moves the bar with the keyboard during inset animations, and root padding takes over
 * once the insets settle. dismiss calls onSaved only when the save button has set pendingText,
 * then calls onFinished if the dialog was showing.
 */
package app.postcard

import ai.ellalin.lumaq.R
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import app.util.ToastUtils

/**
 * onQuoteChanged fires for each updateQuote call, onSaved only on the save path, and onFinished
 * after each dismiss of a showing dialog.
 */
class QuoteEditorDialog(
    context: Context,
    initialQuote: PostcardQuote,
    @JvmField val onNextQuote: () -> PostcardQuote,
    private val onQuoteChanged: (PostcardQuote) -> Unit,
    @JvmField val onRandom: () -> Unit,
    private val onSaved: (PostcardQuote, String) -> Unit,
    private val onFinished: () -> Unit,
) : Dialog(context) {
    /**
     * Filled in init, before onCreate adds the watcher, so the initial text triggers no
     * updateQuote.
     */
    @JvmField val inputField = EditText(context)
    /**
     * Latest accepted quote, replaced only by updateQuote and used as the base for each copy with
     * new text.
     */
    var quote = initialQuote
    lateinit var editorBar: FrameLayout
    /**
     * Once true, revealBar does nothing; it is set by revealBar or by hideBarTask.
     */
    var barRevealed = false
    /**
     * Set only by the save button; when it is non-null at dismiss, onSaved receives it.
     */
    @JvmField var pendingText: String? = null
    @JvmField var ignoreTextChanges = false
    @JvmField var dismissing = false
    /**
     * Settled IME state, updated only in onEnd; the insets listener compares against it to skip
     * frames during a transition.
     */
    var isKeyboardVisible = false
    /**
     * True between onPrepare and onEnd, while translation rather than padding places the bar.
     */
    var isKeyboardAnimating = false
    /**
     * Last bottom inset seen while the IME state matched the settled state, used to spot a new
     * keyboard height.
     */
    var lastInsetBottom = 0

    /**
     * Marks the bar revealed without changing alpha, so from then on revealBar does nothing.
     */
    private val hideBarTask = Runnable { barRevealed = true }
    /**
     * Makes the bar opaque; onStart posts it with the double-tap timeout as its delay.
     */
    private val showBarTask = Runnable { editorBar.alpha = 1f }

    init {
        inputField.setText(initialQuote.quoteText)
        inputField.setSelection(inputField.text.length)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            // Transparent background and no dim, so the screen behind stays visible around the
            // bar.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            @Suppress("DEPRECATION")
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // From API 30 the window is not resized; the insets listener and the
                        // animation callback place the bar themselves.
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    } else {
                        // Below API 30 the window resizes above the keyboard, and applyBarOffset
                        // returns without moving anything.
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    },
            )
        }
        val root = FrameLayout(context).apply {
            tag = "postcard.quote.editor.root"
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = true
            // Taps on the empty area above the bar land on the root and dismiss without setting
            // pendingText, so onSaved is not called.
            setOnClickListener { dismiss() }
        }
        editorBar = FrameLayout(context).apply {
            tag = "postcard.quote.editor.bar"
            // Invisible until showBarTask or revealBar sets alpha to 1.
            alpha = 0f
            setBackgroundColor(context.getColor(R.color.lumaq_page_background))
            // Clickable, so taps on the bar are consumed here and don't reach the root's dismiss
            // listener.
            isClickable = true
            minimumHeight = dpToPx(60)
        }
        root.addView(
            editorBar,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ),
        )
        val save = ImageButton(context).apply {
            tag = "postcard.quote.editor.save"
            setImageResource(R.drawable.postcard_quote_save)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = context.getString(R.string.polaroid_save)
            setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6))
            setOnClickListener {
                // Captured before dismiss, which passes it to onSaved.
                pendingText = inputField.text.toString()
                dismiss()
            }
        }
        editorBar.addView(
            save,
            FrameLayout.LayoutParams(dpToPx(44), dpToPx(44), Gravity.CENTER_VERTICAL or Gravity.END).apply {
                marginEnd = dpToPx(12)
            },
        )
        val inputContainer = FrameLayout(context).apply {
            tag = "postcard.quote.editor.input_container"
            background = GradientDrawable().apply {
                setColor(context.getColor(R.color.settings_content_background))
                cornerRadius = dpToPx(8).toFloat()
            }
            minimumHeight = dpToPx(40)
        }
        editorBar.addView(
            inputContainer,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL,
            ).apply {
                marginStart = dpToPx(16)
                topMargin = dpToPx(10)
                // Leaves room for the 44 dp save button plus its 12 dp end margin (56 dp), with 8
                // dp to spare.
                marginEnd = dpToPx(64)
                bottomMargin = dpToPx(10)
            },
        )
        val random = ImageButton(context).apply {
            tag = "postcard.quote.editor.random"
            setImageResource(R.drawable.postcard_quote_random)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = context.getString(R.string.postcard_random_quote)
            setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
            setOnClickListener {
                // This path leaves pendingText unset, so the following dismiss calls no onSaved.
                onRandom()
                dismiss()
            }
        }
        inputContainer.addView(
            random,
            FrameLayout.LayoutParams(dpToPx(40), dpToPx(40), Gravity.CENTER_VERTICAL or Gravity.END),
        )
        inputField.apply {
            tag = "postcard.quote.editor.input"
            background = null
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            // The multi-line flag plus wrapping lets the field grow from 1 to 3 lines, then
            // scroll.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 1
            maxLines = 3
            setHorizontallyScrolling(false)
            setPadding(dpToPx(12), dpToPx(8), 0, dpToPx(8))
            isVerticalScrollBarEnabled = false
        }
        inputContainer.addView(
            inputField,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                // Keeps the text clear of the 40 dp random button at the container's end.
                marginEnd = dpToPx(40)
            },
        )
        setContentView(root)
        @Suppress("DEPRECATION")
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // With the IME shown, this takes the combined IME and bar inset, for example 900
            // rather than the 48 of the bars alone.
            val bottom = if (imeVisible) {
                insets.getInsets(
                    WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.systemBars(),
                ).bottom
            } else {
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            }
            // During an animation onPrepare has zeroed the padding and onProgress drives
            // translation, so padding is left alone here.
            if (!isKeyboardAnimating) {
                view.setPadding(0, 0, 0, bottom)
                applyBarOffset(0)
            }
            // Only when visibility matches the settled state; for example, a settled keyboard
            // going from 48 to 900 reveals the bar.
            if (imeVisible == isKeyboardVisible) {
                if (bottom != lastInsetBottom && imeVisible) {
                    revealBar()
                }
                lastInsetBottom = bottom
            }
            insets
        }
        // DISPATCH_MODE_CONTINUE_ON_SUBTREE lets the root's children receive the animation as
        // well.
        ViewCompat.setWindowInsetsAnimationCallback(
            root,
            object : WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE,
            ) {
                override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                    isKeyboardAnimating = true
                    // Padding is zeroed so that translation alone places the bar while the
                    // animation runs.
                    root.updatePadding(bottom = 0)
                    applyBarOffset(0)
                }

                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>,
                ): WindowInsetsCompat {
                    // Both ways the offset is the taller of the IME and bar insets, as the padding
                    // is before and after: with IME 900 and bars 48 it runs between 48 and 900.
                    val bottom = insets.getInsets(
                        WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.systemBars(),
                    ).bottom
                    applyBarOffset(bottom)
                    return insets
                }

                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    // Reads the final IME state from the root's current insets; null insets count
                    // as hidden.
                    isKeyboardVisible = ViewCompat.getRootWindowInsets(root)
                        ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                    isKeyboardAnimating = false
                    // With no root insets the padding is not restored, though isKeyboardAnimating
                    // is already cleared.
                    val insets = ViewCompat.getRootWindowInsets(root) ?: return
                    val imeInsetHeight = if (isKeyboardVisible) {
                        insets.getInsets(
                            WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.systemBars(),
                        ).bottom
                    } else {
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                    }
                    // Hands placement back to padding and clears translation, matching the
                    // listener's idle state.
                    root.updatePadding(bottom = imeInsetHeight)
                    applyBarOffset(0)
                }
            },
        )
        root.post {
            // Forces an inset dispatch once the root is attached, so the padding is set without
            // waiting for an inset change.
            ViewCompat.requestApplyInsets(root)
        }
        setCanceledOnTouchOutside(false)
        inputField.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(text: Editable?) {
                    if (!ignoreTextChanges) {
                        // The guard stops updateQuote's own setText from calling back in here.
                        updateQuote(quote.copy(quoteText = text?.toString().orEmpty()))
                    }
                }

                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    text: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) = Unit
            },
        )
    }

    public override fun onStart() {
        super.onStart()
        // Full-screen window, so the root fills it and the bottom-gravity bar sits at the screen's
        // bottom edge, above the padding.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        editorBar.postDelayed(hideBarTask, 1_000L)
        editorBar.postDelayed(showBarTask, ViewConfiguration.getDoubleTapTimeout().toLong())
        inputField.post {
            // Posted so that focus and the caret move only after the field is attached.
            inputField.requestFocus()
            inputField.setSelection(inputField.text.length)
        }
    }

    override fun dismiss() {
        // Captured before super.dismiss makes isShowing false; dismissing a dialog that was not
        // showing reports nothing.
        val wasShowing = isShowing
        // Removes pending bar tasks so they don't run after the dialog closes.
        editorBar.removeCallbacks(hideBarTask)
        editorBar.removeCallbacks(showBarTask)
        // Drops IME composing spans from the text before it is read and stored.
        BaseInputConnection.removeComposingSpans(inputField.text)
        // Stores the final text through updateQuote, so onSaved below receives the updated quote.
        updateQuote(quote.copy(quoteText = inputField.text.toString()))
        if (wasShowing) {
            pendingText?.let { text ->
                onSaved(quote, text)
            }
        }
        super.dismiss()
        if (wasShowing) {
            onFinished()
        }
    }

    /**
     * Lifts the bar through a negative translationY, so an inset of 900 moves it up 900 px.
     */
    fun applyBarOffset(inset: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        editorBar.translationY = -inset.toFloat()
    }

    /** Caps the quote at 2000 code points, showing a toast when it had to be cut. */
    fun updateQuote(updated: PostcardQuote) {
        // A text of 2005 code points is cut at offsetByCodePoints(0, 2000), the char index after
        // the 2000th code point, so a surrogate pair is never split.
        var nextQuote = updated
        val maxLength = 2000
        if (nextQuote.quoteText.codePointCount(0, nextQuote.quoteText.length) > maxLength) {
            nextQuote = nextQuote.copy(
                quoteText = nextQuote.quoteText.substring(
                    0,
                    nextQuote.quoteText.offsetByCodePoints(0, maxLength),
                ),
            )
        }
        // They differ only when the text was cut; the field is then rewritten under
        // ignoreTextChanges, and the caret goes to the end.
        if (nextQuote.quoteText != updated.quoteText) {
            ignoreTextChanges = true
            inputField.setText(nextQuote.quoteText)
            inputField.setSelection(inputField.text.length)
            ignoreTextChanges = false
            ToastUtils.showToastResource(context, R.string.postcard_quote_too_long)
        }
        quote = nextQuote
        // Called on every update, whether or not the text was cut.
        onQuoteChanged(nextQuote)
    }

    fun revealBar() {
        // Shows the bar at most once, and cancels the pending hideBarTask.
        if (::editorBar.isInitialized && !barRevealed) {
            barRevealed = true
            val bar = editorBar
            bar.removeCallbacks(hideBarTask)
            bar.alpha = 1f
        }
    }

    /**
     * Truncates toward zero: 6 dp at density 2.75 gives 16.5, stored as 16.
     */
    private fun dpToPx(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
