/*
 * Builds the SMS code request body. Three constructors feed one full constructor: one with no
 * captcha data, one with captchaId and captchaCode, and one that also takes captchaVerifyParam.
 * None of them checks any value.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** SMS code request with optional captcha verification. */
public final class CameraSmsCodeRequest {
    /**
     * Non-null by annotation only; the constructors do not enforce it.
     */
    @SerializedName("mobile")
    @NonNull
    final String mobile;
    @SerializedName("countryCode")
    @Nullable
    final String countryCode;
    @SerializedName("scene")
    @Nullable
    final String scene;
    @SerializedName("locale")
    @Nullable
    final String locale;
    /**
     * Set only by the seven-argument constructor; the two shorter ones leave it null.
     */
    @SerializedName("captchaVerifyParam")
    @Nullable
    final String captchaVerifyParam;
    @SerializedName("captchaId")
    @Nullable
    final String captchaId;
    @SerializedName("captchaCode")
    @Nullable
    final String captchaCode;

    public CameraSmsCodeRequest(@NonNull String mobile, @Nullable String countryCode,
                                @Nullable String scene, @Nullable String locale) {
        // Plain request: all three captcha fields are null.
        this(mobile, countryCode, scene, locale, null, null, null);
    }

    public CameraSmsCodeRequest(@NonNull String mobile, @Nullable String countryCode,
                                @Nullable String scene, @Nullable String locale,
                                @Nullable String captchaId, @Nullable String captchaCode) {
        // The captchaId and captchaCode go through as given, and captchaVerifyParam is null.
        this(mobile, countryCode, scene, locale, null, captchaId, captchaCode);
    }

    /**
     * Every other constructor ends up here; values are stored as given, with no checks on format
     * or on which captcha fields are filled.
     */
    public CameraSmsCodeRequest(@NonNull String mobile, @Nullable String countryCode,
                                @Nullable String scene, @Nullable String locale,
                                @Nullable String captchaVerifyParam,
                                @Nullable String captchaId, @Nullable String captchaCode) {
        this.mobile = mobile;
        this.countryCode = countryCode;
        this.scene = scene;
        this.locale = locale;
        this.captchaVerifyParam = captchaVerifyParam;
        this.captchaId = captchaId;
        this.captchaCode = captchaCode;
    }
}
