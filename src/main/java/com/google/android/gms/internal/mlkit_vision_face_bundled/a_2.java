package com.google.android.gms.internal.mlkit_vision_face_bundled;

import java.util.Locale;

/**
 * Shared small pieces of generated code: hash steps, interpolation, string building and the
 * names of a few int-coded states for logs.
 */
public final class a_2 {
    private a_2() {
    }

    /** The route dispatch result name: 1 pending, 2 opened, 3 reused, 4 cancelled, 5 failed. */
    public static String a(int dispatchResult) {
        switch (dispatchResult) {
            case 1:
                return "pending";
            case 2:
                return "opened";
            case 3:
                return "reused";
            case 4:
                return "cancelled";
            case 5:
                return "failed";
            default:
                return "null";
        }
    }

    /** One 31-based hash step for a float: its hash is added to acc, then multiplied. */
    public static int c(float value, int acc, int multiplier) {
        return (acc + Float.hashCode(value)) * multiplier;
    }

    /** Linear interpolation: (end - start) * fraction + start. */
    public static float w(float end, float start, float fraction, float base) {
        return ((end - start) * fraction) + base;
    }

    /** (c - a * b) * d, e.g. the centring offset (viewport - size * scale) * 0.5. */
    public static float t(float a, float b, float c, float d) {
        return (c - (a * b)) * d;
    }

    public static StringBuilder o(String start) {
        return new StringBuilder(start);
    }

    /** Appends the value and then the suffix, and returns the text. */
    public static String k(StringBuilder builder, String suffix, int value) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /** The text lowercased in the locale; the other arguments only name the call site. */
    public static String n(Locale locale, String label, String text, Locale unused, String operation) {
        return text.toLowerCase(locale);
    }

    public static String i(String first, String separator, String second) {
        return first + separator + second;
    }

    /** The zoom decision reason (SettingsEntry.reason). */
    public static String x(int reason) {
        switch (reason) {
            case 1:
                return "INVALID_ZOOM";
            case 2:
                return "INVALID_CROP";
            case 3:
                return "SAME_CAMERA";
            case 4:
                return "CAMERA_SWITCH";
            case 5:
                return "CAMERA_LOCKED";
            case 6:
                return "KEEP_FRAMING";
            default:
                return "null";
        }
    }

    /** The zoom operation (SettingsEntry.type). */
    public static String y(int operation) {
        switch (operation) {
            case 1:
                return "INVALID";
            case 2:
                return "NO_CHANGE";
            case 3:
                return "ZOOM_CURRENT_LENS";
            case 4:
                return "SWITCH_CAMERA";
            case 5:
                return "DEFER_CAMERA_SWITCH";
            default:
                return "null";
        }
    }

    /** The zoom plan mode (CropState.status). */
    public static String z(int status) {
        switch (status) {
            case 1:
                return "ZOOM_RATIO";
            case 2:
                return "CROP_REGION";
            case 3:
                return "KEEP_FRAMING";
            default:
                return "null";
        }
    }
}
