/*
 * Holds the app and client fields that CameraApiEndpoints copies into its common query: schema
 * version, platform, app version, build number, locale and channel. It is a plain immutable value
 * with no checks; the locale is stored exactly as given.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

public final class CameraApiRequestContext {
    private final int schemaVersion;
    @NonNull
    private final CameraApiPlatform platform;
    @NonNull
    private final String appVersion;
    @NonNull
    private final String buildNumber;
    @NonNull
    private final String locale;
    @NonNull
    private final String channelId;

    public CameraApiRequestContext(
            int schemaVersion,
            @NonNull CameraApiPlatform platform,
            @NonNull String appVersion,
            @NonNull String buildNumber,
            @NonNull String locale,
            @NonNull String channelId
    ) {
        this.schemaVersion = schemaVersion;
        this.platform = platform;
        this.appVersion = appVersion;
        this.buildNumber = buildNumber;
        this.locale = locale;
        this.channelId = channelId;
    }

    @NonNull
    public static CameraApiRequestContext androidDefault() {
        return new CameraApiRequestContext(1, CameraApiPlatform.ANDROID, "0.1.1", "42", "zh-Hans-CN", "ellalin");
    }

    @NonNull public String getAppVersion() { return appVersion; }

    @NonNull public String getBuildNumber() { return buildNumber; }

    @NonNull public String getChannelId() { return channelId; }

    @NonNull public String getLocale() { return locale; }

    @NonNull public CameraApiPlatform getPlatform() { return platform; }

    public int getSchemaVersion() { return schemaVersion; }
}
