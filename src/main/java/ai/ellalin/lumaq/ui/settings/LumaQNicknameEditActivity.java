/*
 * Builds a nickname editing page in code: a top bar with cancel on the left and done on the right,
 * and below it a rounded, outlined input box. The box holds a single-line field with a clear
 * button overlaid at its end. The field starts with the "extra_nickname" string from the launching
 * intent and accepts at most 32 characters. The three buttons share one listener class, told apart
 * by the tags 0, 1 and 2, and a text watcher receives this activity. The field and the clear
 * button are stored in fields on the activity. Like the guest settings page, it draws behind the
 * system bars and hands insets to a listener.
 */
package ai.ellalin.lumaq.ui.settings;

import ai.ellalin.lumaq.R;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.platform.InsetsPaddingListener;

import app.relight.debug.NicknameClickListener;
import app.relight.debug.NicknameTextWatcher;

public class LumaQNicknameEditActivity extends AppCompatActivity {
    public EditText nicknameInput;
    public ImageButton clearButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        int pageColor = ContextCompat.getColor(this, R.color.settings_page_background);
        window.setStatusBarColor(pageColor);
        window.setNavigationBarColor(pageColor);

        // A FrameLayout stacks its children, so the bar and the input slot are placed by TOP
        // gravity and the slot's top margin, not by the order they are added.
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(ContextCompat.getColor(this, R.color.settings_page_background));

        FrameLayout navigationBar = new FrameLayout(this);
        navigationBar.setPadding(dimenPixelSize(R.dimen.nickname_navigation_horizontal_padding), 0,
                dimenPixelSize(R.dimen.nickname_navigation_horizontal_padding), 0);
        TextView cancelButton = new TextView(this);
        cancelButton.setText(R.string.common_cancel);
        cancelButton.setTextColor(Color.WHITE);
        styleNavigationText(cancelButton);
        cancelButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        cancelButton.setOnClickListener(new NicknameClickListener(this, 0));
        // Both text buttons are 80dp wide and full bar height, pinned to opposite ends of the bar.
        navigationBar.addView(cancelButton, new FrameLayout.LayoutParams(dpToPx(80),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        TextView doneButton = new TextView(this);
        doneButton.setText(R.string.nickname_done);
        // The primary action colour sets done apart from the white cancel button.
        doneButton.setTextColor(ContextCompat.getColor(this, R.color.settings_primary_action));
        styleNavigationText(doneButton);
        doneButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        doneButton.setOnClickListener(new NicknameClickListener(this, 1));
        navigationBar.addView(doneButton, new FrameLayout.LayoutParams(dpToPx(80),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        page.addView(navigationBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimenPixelSize(R.dimen.nickname_navigation_height),
                Gravity.TOP
        ));

        FrameLayout inputSlot = new FrameLayout(this);
        FrameLayout.LayoutParams inputSlotParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimenPixelSize(R.dimen.nickname_input_height),
                Gravity.TOP
        );
        inputSlotParams.topMargin = dimenPixelSize(R.dimen.nickname_input_top_margin);
        inputSlot.setPadding(dimenPixelSize(R.dimen.nickname_input_horizontal_padding), 0,
                dimenPixelSize(R.dimen.nickname_input_horizontal_padding), 0);
        page.addView(inputSlot, inputSlotParams);

        FrameLayout inputBackground = new FrameLayout(this);
        int inputColor = ContextCompat.getColor(this, R.color.settings_content_background);
        int inputRadius = dimenPixelSize(R.dimen.nickname_input_corner_radius);
        // One dp stroke rounded to pixels; it is 0, and skipped below, only when the density is
        // under 0.5.
        int inputStroke = dpToPx(1);
        int inputStrokeColor = Color.argb(0x14, 0xFF, 0xFF, 0xFF);
        android.graphics.drawable.GradientDrawable inputBackgroundDrawable =
                new android.graphics.drawable.GradientDrawable();
        inputBackgroundDrawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        inputBackgroundDrawable.setCornerRadius(inputRadius);
        inputBackgroundDrawable.setColor(inputColor);
        if (inputStroke > 0) {
            inputBackgroundDrawable.setStroke(inputStroke, inputStrokeColor);
        }
        inputBackground.setBackground(inputBackgroundDrawable);
        inputSlot.addView(inputBackground, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The four-argument constructor applies the nickname style as the default style resource;
        // the explicit setters that follow override any of the same attributes.
        nicknameInput = new EditText(this, null, 0,
                R.style.Widget_LumaQ_NicknameEditText);
        // A missing extra yields null, which TextView shows as empty text, so the clear button
        // below then starts hidden.
        nicknameInput.setText(getIntent().getStringExtra("extra_nickname"));
        nicknameInput.setTextColor(ContextCompat.getColor(this, R.color.settings_primary_text));
        nicknameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.nickname_input_text_size));
        nicknameInput.setLineHeight(dimenPixelSize(R.dimen.nickname_input_line_height));
        nicknameInput.setIncludeFontPadding(false);
        nicknameInput.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        nicknameInput.setGravity(Gravity.CENTER_VERTICAL);
        nicknameInput.setSingleLine(true);
        // Replaces any filters set by the style; typed or pasted text past 32 characters is cut at
        // 32.
        nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        nicknameInput.setBackgroundColor(Color.TRANSPARENT);
        // The 44dp end padding keeps text from running under the clear button, which sits over the
        // field's end edge.
        nicknameInput.setPadding(dimenPixelSize(R.dimen.nickname_input_horizontal_padding), 0,
                dpToPx(44), 0);
        nicknameInput.addTextChangedListener(new NicknameTextWatcher(this));
        inputBackground.addView(nicknameInput, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        clearButton = new ImageButton(this);
        clearButton.setImageResource(R.drawable.ic_nickname_clear_x);
        clearButton.setBackgroundResource(R.drawable.bg_nickname_clear_button);
        clearButton.setScaleType(ImageView.ScaleType.CENTER);
        clearButton.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        clearButton.setContentDescription(getString(R.string.nickname_clear_content_description));
        clearButton.setOnClickListener(new NicknameClickListener(this, 2));
        FrameLayout.LayoutParams clearParams = new FrameLayout.LayoutParams(
                dimenPixelSize(R.dimen.nickname_clear_button_size),
                dimenPixelSize(R.dimen.nickname_clear_button_size),
                Gravity.END | Gravity.CENTER_VERTICAL
        );
        clearParams.rightMargin = dimenPixelSize(R.dimen.nickname_clear_button_margin_end);
        // Added after the field, so the FrameLayout draws it above the text and it gets touches
        // first where the two overlap.
        inputBackground.addView(clearButton, clearParams);
        // The clear button is only shown while the input holds text.
        if (clearButton != null && nicknameInput != null) {
            clearButton.setVisibility(nicknameInput.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }

        setContentView(page);
        ViewCompat.setOnApplyWindowInsetsListener(page, new InsetsPaddingListener(5));
        ViewCompat.requestApplyInsets(page);
    }

    /**
     * Shared by cancel and done, so both use the same size, line height and medium sans-serif
     * face. Turning off font padding lets setLineHeight control the vertical spacing.
     */
    public final void styleNavigationText(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.nickname_navigation_text_size));
        textView.setLineHeight(dimenPixelSize(R.dimen.nickname_navigation_line_height));
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textView.setIncludeFontPadding(false);
    }

    /**
     * Same rounding as getDimensionPixelSize: non-zero dimensions never come out smaller than 1
     * px.
     */
    public final int dimenPixelSize(int resourceId) {
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Rounds dp to the nearest pixel: for example, 44 dp at density 2.625 is 115.5 and becomes
     * 116, and 6 dp at density 1 stays 6.
     */
    public final int dpToPx(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

}
