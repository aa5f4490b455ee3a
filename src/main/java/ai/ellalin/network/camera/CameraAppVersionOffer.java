/*
 * Holds one validated app-update offer. The constructor rejects any inconsistent combination up
 * front, so every instance carries an action of optional or force, a non-blank version and title,
 * non-null release notes, a finite non-negative reminder delay and an https store address. The
 * getters then just return those values.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

import java.net.URI;
import java.net.URISyntaxException;

public final class CameraAppVersionOffer {
    @NonNull
    private final String action;
    @NonNull
    private final String appVersion;
    @NonNull
    private final String title;
    @NonNull
    private final String releaseNotes;
    private final double remindLaterHours;
    @NonNull
    private final String storeUrl;

    public CameraAppVersionOffer(
            @NonNull String action,
            @NonNull String appVersion,
            @NonNull String title,
            @NonNull String releaseNotes,
            double remindLaterHours,
            @NonNull String storeUrl
    ) {
        // Every failing check raises the same message, so callers cannot tell which field was bad;
        // a remindLaterHours of NaN or -1 and an action of "none" all end here alike. Release
        // notes may be empty, unlike version and title.
        if ((!"optional".equals(action) && !"force".equals(action)) ||
                appVersion == null || appVersion.trim().isEmpty() ||
                title == null || title.trim().isEmpty() ||
                releaseNotes == null || !Double.isFinite(remindLaterHours) ||
                remindLaterHours < 0 || !isValidStoreUrl(storeUrl)) {
            throw new IllegalArgumentException("invalid_app_version_response");
        }
        this.action = action;
        this.appVersion = appVersion;
        this.title = title;
        this.releaseNotes = releaseNotes;
        this.remindLaterHours = remindLaterHours;
        this.storeUrl = storeUrl;
    }

    /**
     * Accepts only a parseable URI with scheme https in any letter case, a non-empty host and no
     * user-info part before the host; an http scheme, a missing host or a name@ prefix all give
     * false, as does text that fails to parse.
     */
    private static boolean isValidStoreUrl(String storeUrl) {
        if (storeUrl == null) {
            return false;
        }
        try {
            URI uri = new URI(storeUrl);
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    uri.getHost() != null &&
                    !uri.getHost().isEmpty() &&
                    uri.getRawUserInfo() == null;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    @NonNull
    public String getAction() {
        return action;
    }

    @NonNull
    public String getAppVersion() {
        return appVersion;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getReleaseNotes() {
        return releaseNotes;
    }

    /**
     * Returns the version string, the same value as getAppVersion.
     */
    @NonNull
    public String getTargetIdentifier() {
        return appVersion;
    }

    public double getRemindLaterHours() {
        return remindLaterHours;
    }

    @NonNull
    public String getStoreUrl() {
        return storeUrl;
    }

    /**
     * Decided only by the action text; since the constructor admits just optional or force, false
     * here means optional.
     */
    public boolean isForce() {
        return "force".equals(action);
    }
}
