/*
 * Builds the login request body that Gson turns into JSON, for SMS-code login and one-click login.
 * The public constructors and the oneClick and umengOneTap factories all call the one private
 * constructor, filling the fields they do not use with null. The private constructor checks the
 * SMS code before it sets any field, so an sms_code login with a bad code never produces an
 * object.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** Login request body for SMS and one-click login. */
public final class CameraLoginRequest {
    /**
     * Exact length that validateSmsCode requires for an sms_code login.
     */
    private static final int SMS_CODE_LENGTH = 4;
    /**
     * Null for one-click logins, which are identified by oneClickToken instead.
     */
    @SerializedName("mobile")
    @Nullable
    final String mobile;
    @SerializedName("countryCode")
    @Nullable
    final String countryCode;
    @SerializedName("deviceId")
    @NonNull
    final String deviceId;
    @SerializedName("loginType")
    @NonNull
    final String loginType;
    /**
     * Every constructor and factory here passes null for this field.
     */
    @SerializedName("provider")
    @Nullable
    final String provider;
    @SerializedName("smsCode")
    @Nullable
    final String smsCode;
    @SerializedName("requestId")
    @Nullable
    final String requestId;
    /**
     * A primitive, so it is always sent, as false when not requested.
     */
    @SerializedName("force")
    final boolean force;
    @SerializedName("locale")
    @Nullable
    final String locale;
    /**
     * Every construction path leaves this field null; the token given to oneClick is stored in
     * oneClickToken instead.
     */
    @SerializedName("token")
    @Nullable
    final String token;
    @SerializedName("oneClickToken")
    @Nullable
    final String oneClickToken;
    @SerializedName("verifyId")
    @Nullable
    final String verifyId;
    @SerializedName("deviceName")
    @Nullable
    final String deviceName;
    @SerializedName("osType")
    @Nullable
    final String osType;
    @SerializedName("osVersion")
    @Nullable
    final String osVersion;
    @SerializedName("appVersion")
    @Nullable
    final String appVersion;
    @SerializedName("buildNumber")
    @Nullable
    final String buildNumber;
    @SerializedName("timezone")
    @Nullable
    final String timezone;

    /** Standard login with optional device details. */
    public CameraLoginRequest(@NonNull String mobile, @Nullable String countryCode,
                              @NonNull String deviceId, @NonNull String loginType,
                              @Nullable String smsCode, @Nullable String requestId, boolean force,
                              @Nullable String locale, @Nullable String deviceName,
                              @Nullable String osType, @Nullable String osVersion,
                              @Nullable String appVersion, @Nullable String buildNumber,
                              @Nullable String timezone) {
        // Delegates with provider, token, oneClickToken and verifyId set to null. An smsCode given
        // for loginType "sms_code" is still checked by the private constructor.
        this(mobile, countryCode, deviceId, loginType, null, smsCode, requestId, force,
                locale, null, null, null, deviceName, osType, osVersion, appVersion,
                buildNumber, timezone);
    }

    /**
     * Create a one-click login with the given token and verification id.
     * The country code is fixed to +86.
     */
    @NonNull
    public static CameraLoginRequest oneClick(@NonNull String token,
                                              @Nullable String verifyId,
                                              @NonNull String deviceId,
                                              @Nullable String locale, boolean force,
                                              @Nullable String deviceName,
                                              @Nullable String osType,
                                              @Nullable String osVersion,
                                              @Nullable String appVersion,
                                              @Nullable String buildNumber,
                                              @Nullable String timezone) {
        // The loginType "one_click" is not "sms_code", so the SMS check does nothing here, and
        // mobile, smsCode and requestId stay null.
        return new CameraLoginRequest(null, "+86", deviceId, "one_click",
                null, null, null, force, locale, null, token, verifyId,
                deviceName, osType, osVersion, appVersion, buildNumber, timezone);
    }

    @NonNull
    public static CameraLoginRequest oneClick(@NonNull String token,
                                              @Nullable String verifyId,
                                              @NonNull String deviceId,
                                              @Nullable String locale, boolean force) {
        // Same as the full oneClick, with all six device and app details left null.
        return oneClick(token, verifyId, deviceId, locale, force,
                null, null, null, null, null, null);
    }

    /** Create a UMeng one-tap request as a non-forced one-click login. */
    @NonNull
    public static CameraLoginRequest umengOneTap(@NonNull String token,
                                                 @Nullable String verifyId,
                                                 @NonNull String deviceId,
                                                 @Nullable String locale) {
        // The same as oneClick with force set to false and no device details.
        return oneClick(
                token, verifyId, deviceId, locale, false);
    }

    /** Standard login. SMS login requires an exact four-digit code. */
    public CameraLoginRequest(@NonNull String mobile, @Nullable String countryCode,
                              @NonNull String deviceId, @NonNull String loginType,
                              @Nullable String smsCode, @Nullable String requestId, boolean force,
                              @Nullable String locale) {
        // Like the detailed public constructor, with every device and app field set to null.
        this(mobile, countryCode, deviceId, loginType, null, smsCode, requestId, force,
                locale, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Only loginType "sms_code" is checked, and a null code fails too. Example: "1234" passes,
     * while "123" and "12a4" throw. Character.isDigit also accepts non-ASCII Unicode digits, not
     * only 0 to 9.
     */
    private static void validateSmsCode(@NonNull String loginType, @Nullable String smsCode) {
        if ("sms_code".equals(loginType)) {
            if (smsCode == null || smsCode.length() != SMS_CODE_LENGTH) {
                throw new IllegalArgumentException("smsCode must contain exactly four digits.");
            }
            for (int index = 0; index < smsCode.length(); index++) {
                if (!Character.isDigit(smsCode.charAt(index))) {
                    throw new IllegalArgumentException("smsCode must contain exactly four digits.");
                }
            }
        }
    }

    private CameraLoginRequest(@Nullable String mobile, @Nullable String countryCode,
                               @NonNull String deviceId, @NonNull String loginType,
                               @Nullable String provider, @Nullable String smsCode,
                               @Nullable String requestId, boolean force,
                               @Nullable String locale, @Nullable String token,
                               @Nullable String oneClickToken, @Nullable String verifyId,
                               @Nullable String deviceName, @Nullable String osType,
                               @Nullable String osVersion, @Nullable String appVersion,
                               @Nullable String buildNumber, @Nullable String timezone) {
        // The check runs before any field is set, so a failure leaves no partly built object.
        validateSmsCode(loginType, smsCode);
        this.mobile = mobile;
        this.countryCode = countryCode;
        this.deviceId = deviceId;
        this.loginType = loginType;
        this.provider = provider;
        this.smsCode = smsCode;
        this.requestId = requestId;
        this.force = force;
        this.locale = locale;
        this.token = token;
        this.oneClickToken = oneClickToken;
        this.verifyId = verifyId;
        this.deviceName = deviceName;
        this.osType = osType;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.buildNumber = buildNumber;
        this.timezone = timezone;
    }
}
