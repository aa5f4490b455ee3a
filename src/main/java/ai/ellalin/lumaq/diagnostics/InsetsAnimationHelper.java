package ai.ellalin.lumaq.diagnostics;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import androidx.annotation.RequiresApi;

import java.util.List;

/** Platform calls of API 30 kept apart from their callers. */
public final class InsetsAnimationHelper {
    private InsetsAnimationHelper() {
    }

    /** Every exit record the system keeps for that process of the package, newest first. */
    @RequiresApi(30)
    public static List<ApplicationExitInfo> getHistoricalExitReasons(ActivityManager manager, String packageName, int pid) {
        return manager.getHistoricalProcessExitReasons(packageName, pid, 0);
    }
}
