/*
 * Plain Gson binding types for login, captcha, SMS-code, profile and session responses. Each
 * nested class mirrors one JSON object, and @SerializedName fixes the JSON key independently of
 * the Java field name. Nothing is validated here: every reference field is null when its key is
 * absent, and primitive fields fall back to 0 or false. Login and Session embed the same
 * Entitlements shape, and Captcha embeds CaptchaClientConfig.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Serves only as a namespace; the private constructor prevents instances.
 */
public final class CameraAuthResponses {
    private CameraAuthResponses() {
    }

    /**
     * Settings nested inside a Captcha response; all five values stay raw strings with no
     * interpretation in this class.
     */
    public static final class CaptchaClientConfig {
        @SerializedName("mode")
        @Nullable
        public String mode;
        @SerializedName("prefix")
        @Nullable
        public String prefix;
        @SerializedName("sceneId")
        @Nullable
        public String sceneId;
        @SerializedName("region")
        @Nullable
        public String region;
        @SerializedName("captchaVerifyParamField")
        @Nullable
        public String captchaVerifyParamField;
    }

    /**
     * Captcha challenge data. Image content may arrive in either imageData or imageBase64, and
     * both are kept as received, so readers must check which one is set.
     */
    public static final class Captcha {
        @SerializedName("captchaId")
        @Nullable
        public String captchaId;
        @SerializedName("captchaType")
        @Nullable
        public String captchaType;
        @SerializedName("provider")
        @Nullable
        public String provider;
        @SerializedName("prefix")
        @Nullable
        public String prefix;
        @SerializedName("sceneId")
        @Nullable
        public String sceneId;
        @SerializedName("scene")
        @Nullable
        public String scene;
        /**
         * Zero when the key is missing, so an absent value cannot be told apart from an expiry of
         * zero.
         */
        @SerializedName("expiresIn")
        public int expiresIn;
        /**
         * Kept as unparsed text here, unlike CameraClientAuthCredential, where expiresAt is a
         * long.
         */
        @SerializedName("expiresAt")
        @Nullable
        public String expiresAt;
        @SerializedName("imageData")
        @Nullable
        public String imageData;
        @SerializedName("imageBase64")
        @Nullable
        public String imageBase64;
        @SerializedName("clientConfig")
        @Nullable
        public CaptchaClientConfig clientConfig;
    }

    /**
     * Result of an SMS-code request: a request id, the mobile number and region, the scene and the
     * code's lifetime.
     */
    public static final class SmsCode {
        @SerializedName("requestId")
        @Nullable
        public String requestId;
        @SerializedName("mobile")
        @Nullable
        public String mobile;
        @SerializedName("mobileRegion")
        @Nullable
        public String mobileRegion;
        @SerializedName("scene")
        @Nullable
        public String scene;
        @SerializedName("expiresIn")
        public int expiresIn;
        @SerializedName("expiresAt")
        @Nullable
        public String expiresAt;
    }

    /**
     * Login result with the access token and its lifetime, the account identity and optional
     * entitlements.
     */
    public static final class Login {
        @SerializedName("accessToken")
        @Nullable
        public String accessToken;
        @SerializedName("tokenType")
        @Nullable
        public String tokenType;
        @SerializedName("expiresIn")
        public int expiresIn;
        @SerializedName("expiresAt")
        @Nullable
        public String expiresAt;
        @SerializedName("accountId")
        @Nullable
        public String accountId;
        @SerializedName("accountUid")
        @Nullable
        public String accountUid;
        @SerializedName("mobile")
        @Nullable
        public String mobile;
        @SerializedName("mobileRegion")
        @Nullable
        public String mobileRegion;
        @SerializedName("region")
        @Nullable
        public String region;
        @SerializedName("deviceId")
        @Nullable
        public String deviceId;
        @SerializedName("nickname")
        @Nullable
        public String nickname;
        @SerializedName("entitlements")
        @Nullable
        public Entitlements entitlements;
    }

    /**
     * proAvailable is false whenever its key is missing; vipLevel and vipExpireTime stay as
     * strings.
     */
    public static final class Entitlements {
        @SerializedName("proAvailable")
        public boolean proAvailable;
        @SerializedName("vipLevel")
        @Nullable
        public String vipLevel;
        @SerializedName("vipExpireTime")
        @Nullable
        public String vipExpireTime;
    }

    /**
     * Account identity fields only, with no token or expiry data.
     */
    public static final class Profile {
        @SerializedName("accountId")
        @Nullable
        public String accountId;
        @SerializedName("accountUid")
        @Nullable
        public String accountUid;
        @SerializedName("mobile")
        @Nullable
        public String mobile;
        @SerializedName("mobileRegion")
        @Nullable
        public String mobileRegion;
        @SerializedName("region")
        @Nullable
        public String region;
        @SerializedName("nickname")
        @Nullable
        public String nickname;
    }

    /**
     * valid defaults to false when its key is absent, so a body without it reads as an invalid
     * session.
     */
    public static final class Session {
        @SerializedName("valid")
        public boolean valid;
        @SerializedName("accountId")
        @Nullable
        public String accountId;
        @SerializedName("accountUid")
        @Nullable
        public String accountUid;
        @SerializedName("mobile")
        @Nullable
        public String mobile;
        @SerializedName("region")
        @Nullable
        public String region;
        @SerializedName("deviceId")
        @Nullable
        public String deviceId;
        @SerializedName("nickname")
        @Nullable
        public String nickname;
        @SerializedName("entitlements")
        @Nullable
        public Entitlements entitlements;
    }
}
