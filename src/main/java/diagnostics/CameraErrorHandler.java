/*
 * Gathers the device and app build facts once, at construction: OS release, model and default
 * locale come straight from the platform, while version name, long version code and distribution
 * channel are looked up through the given Context.
 */
package diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.analytics.ChannelIdProvider;

import java.util.Locale;

/** The device and build facts written into every diagnostic event. */
public final class CameraErrorHandler {
    public final String platform = "android";
    public final String appVersion;
    public final String buildNumber;
    public final String distributionChannel;
    public final String osVersion = Build.VERSION.RELEASE;
    public final String deviceModel = Build.MODEL;
    public final String locale = Locale.getDefault().toLanguageTag();

    public CameraErrorHandler(Context context) {
        String version = "unknown";
        long code = 0L;
        // Any failure of the package lookup leaves the version as "unknown" and the code as 0, so
        // construction does not fail on it.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            code = info.getLongVersionCode();
        } catch (Exception ignored) {
        }
        appVersion = version;
        buildNumber = String.valueOf(code);
        distributionChannel = ChannelIdProvider.getChannelId(context);
    }
}
