/*
 * Builds a two-row settings screen entirely in code: a top bar with a back button, then a rounded,
 * outlined card holding a nickname row and a phone row split by a thin separator. Both row values
 * come from CameraApiClients when it reports a login, and from string resources otherwise.
 * createSettingRow builds each row and, for the clickable one, stores its value view in
 * nicknameValueView. dimenPixelSize turns dimension resources into pixels for most measurements.
 * The page draws behind the system bars, so it gives both bars the page colour and attaches an
 * insets listener once the content is set.
 */
package ai.ellalin.lumaq.ui.settings;

import ai.ellalin.lumaq.R;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.inputmethod.TaggedCallbackAdapter;

import app.platform.InsetsPaddingListener;

import app.relight.debug.CameraApiClients;
import app.relight.debug.GuestSettingsClickListener;

public class LumaQGuestSettingsActivity extends AppCompatActivity {
    public TextView nicknameValueView;
    public ActivityResultLauncher<Intent> nicknameLauncher;
    /**
     * Holds the value shown in the nickname row at creation: the logged-in nickname, or the
     * default string for a guest.
     */
    public String nickname;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, before the rows are built, so the nickname row and this field start from
        // the same value.
        nickname = CameraApiClients.isLoggedIn()
                ? CameraApiClients.nickname
                : getString(R.string.guest_settings_default_nickname);
        // Registration happens in onCreate because the Activity Result API requires launchers to
        // be registered before the activity reaches STARTED; registering later throws an
        // IllegalStateException.
        nicknameLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (androidx.activity.result.ActivityResultCallback) new TaggedCallbackAdapter(this, 27)
        );

        Window window = getWindow();
        // Lets the layout extend under the status and navigation bars, which is why the page gets
        // an insets listener at the end of onCreate.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        int pageColor = ContextCompat.getColor(this, R.color.settings_page_background);
        // Painting both bars with the page background colour makes the page look continuous behind
        // them.
        window.setStatusBarColor(pageColor);
        window.setNavigationBarColor(pageColor);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ContextCompat.getColor(this, R.color.settings_page_background));

        FrameLayout navigationBar = new FrameLayout(this);
        navigationBar.setPadding(dimenPixelSize(R.dimen.guest_settings_navigation_horizontal_padding), 0,
                dimenPixelSize(R.dimen.guest_settings_navigation_horizontal_padding), 0);
        LinearLayout.LayoutParams navigationParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimenPixelSize(R.dimen.guest_settings_navigation_height)
        );
        navigationBar.setLayoutParams(navigationParams);

        ImageView backButton = new ImageView(this);
        backButton.setImageResource(R.drawable.feedback_back);
        backButton.clearColorFilter();
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int buttonVisualInset = dimenPixelSize(R.dimen.settings_back_visual_inset);
        backButton.setPadding(buttonVisualInset, buttonVisualInset, buttonVisualInset, buttonVisualInset);
        backButton.setClickable(true);
        backButton.setFocusable(true);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(new GuestSettingsClickListener(this, 1));
        // The back button is a fixed 40dp square, for example 40 × 2.75 density = 110 px, centred
        // vertically at the start of the bar. The visual inset padding shrinks the icon inside
        // that touch area.
        navigationBar.addView(backButton, new FrameLayout.LayoutParams(
                Math.round(40 * getResources().getDisplayMetrics().density),
                Math.round(40 * getResources().getDisplayMetrics().density),
                Gravity.START | Gravity.CENTER_VERTICAL
        ));
        page.addView(navigationBar);

        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        int sectionColor = ContextCompat.getColor(this, R.color.settings_content_background);
        int sectionRadius = dimenPixelSize(R.dimen.guest_settings_section_radius);
        // One dp rounded to whole pixels: density 0.75 gives 1 px, and only densities below 0.5
        // round to 0, which the check below uses to skip the stroke.
        int sectionStroke = Math.round(1 * getResources().getDisplayMetrics().density);
        // White at alpha 0x14 (20 of 255, about 8% opaque) gives the card a faint outline against
        // the page.
        int sectionStrokeColor = Color.argb(0x14, 0xFF, 0xFF, 0xFF);
        android.graphics.drawable.GradientDrawable sectionBackground =
                new android.graphics.drawable.GradientDrawable();
        sectionBackground.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        sectionBackground.setCornerRadius(sectionRadius);
        sectionBackground.setColor(sectionColor);
        if (sectionStroke > 0) {
            sectionBackground.setStroke(sectionStroke, sectionStrokeColor);
        }
        section.setBackground(sectionBackground);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Equal side margins inset the card from the screen edges, and the top margin separates it
        // from the navigation bar above.
        sectionParams.leftMargin = dimenPixelSize(R.dimen.guest_settings_section_horizontal_margin);
        sectionParams.rightMargin = dimenPixelSize(R.dimen.guest_settings_section_horizontal_margin);
        sectionParams.topMargin = dimenPixelSize(R.dimen.guest_settings_section_top_margin);
        page.addView(section, sectionParams);

        // Clickable with a drill-in indicator; being the clickable row also makes createSettingRow
        // store its value view.
        LinearLayout nicknameRow = createSettingRow(
                nickname,
                R.string.guest_settings_nickname,
                true,
                true
        );
        section.addView(nicknameRow);

        View separator = new View(this);
        separator.setBackgroundColor(ContextCompat.getColor(this, R.color.settings_separator));
        // The height is a literal 1 px rather than a dp value, so the line stays one physical
        // pixel thick at every density. Its side margins match the row padding, so it lines up
        // with the row text.
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
        );
        separatorParams.leftMargin = dimenPixelSize(R.dimen.guest_settings_row_horizontal_padding);
        separatorParams.rightMargin = dimenPixelSize(R.dimen.guest_settings_row_horizontal_padding);
        separator.setLayoutParams(separatorParams);
        section.addView(separator);

        // A logged-in user sees the stored phone number; a guest sees the bind action text in its
        // place.
        String phoneValue = CameraApiClients.isLoggedIn()
                ? CameraApiClients.phoneNumber
                : getString(R.string.guest_settings_bind_action);
        // Neither clickable nor showing an indicator, so this row gets no listener and leaves
        // nicknameValueView pointing at the nickname row's value.
        LinearLayout phoneRow = createSettingRow(
                phoneValue,
                R.string.guest_settings_phone,
                false,
                false
        );
        section.addView(phoneRow);

        setContentView(page);
        ViewCompat.setOnApplyWindowInsetsListener(page, new InsetsPaddingListener(4));
        // Requesting insets right after attaching the listener makes the page receive a dispatch
        // now, instead of waiting for the next one the system triggers.
        ViewCompat.requestApplyInsets(page);
    }

    /**
     * Builds one horizontal row: the title on the left takes all spare width, then the bold value
     * sits right-aligned, then the drill-in arrow if requested. clickable sets click, focus and
     * the shared row listener together. It also marks the row whose value view is kept in
     * nicknameValueView, so if more than one row were built with clickable true, the last one
     * would win.
     */
    public final LinearLayout createSettingRow(
            String value,
            int titleResource,
            boolean clickable,
            boolean showNavigationIndicator
    ) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dimenPixelSize(R.dimen.guest_settings_row_horizontal_padding), 0,
                dimenPixelSize(R.dimen.guest_settings_row_horizontal_padding), 0);
        // The minimum height sets the row size, because the vertical padding is 0 and the text
        // alone would be shorter.
        row.setMinimumHeight(dimenPixelSize(R.dimen.guest_settings_row_height));
        row.setClickable(clickable);
        row.setFocusable(clickable);
        if (clickable) {
            row.setOnClickListener(new GuestSettingsClickListener(this, 0));
        }

        TextView titleView = new TextView(this);
        titleView.setText(titleResource);
        // The title is half-opaque (alpha 0x80) light grey, so it reads dimmer than the white
        // value.
        titleView.setTextColor(Color.argb(0x80, 0xF2, 0xF2, 0xF2));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.guest_settings_row_title_text_size));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 makes the title absorb all leftover space, which pushes the value
        // and indicator to the row's end.
        row.addView(titleView, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextColor(Color.WHITE);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.guest_settings_profile_name_text_size));
        valueView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The clickable row is the nickname row; its value view is kept so it can be refreshed later.
        if (clickable) {
            nicknameValueView = valueView;
        }
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        row.addView(valueView, valueParams);

        if (showNavigationIndicator) {
            ImageView indicator = new ImageView(this);
            indicator.setImageResource(R.drawable.modify_nickname_drill_in);
            indicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                    dimenPixelSize(R.dimen.guest_settings_navigation_indicator_width),
                    dimenPixelSize(R.dimen.guest_settings_navigation_indicator_height)
            );
            // The start margin keeps the arrow from touching the value text.
            indicatorParams.leftMargin = dimenPixelSize(
                    R.dimen.guest_settings_title_accessory_margin_start);
            row.addView(indicator, indicatorParams);
        }
        return row;
    }

    /**
     * Converts a dimension resource to whole pixels. Android rounds the value and keeps any
     * non-zero size at least 1 px.
     */
    public final int dimenPixelSize(int resourceId) {
        return getResources().getDimensionPixelSize(resourceId);
    }
}
