/*
 * Function0 actions for the debug magic settings screen, each chosen by action. They clear models
 * on a named background task, share logs, close the screen, or open one of four debug screens. The
 * log-share branch starts an archive job only when the shared LogShareCoordinator.shareInProgress
 * flag moves from false to true. It reports a busy or failed state with a toast.
 */
package app.relight.debug;

import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.ui.settings.LumaQABTestDebugActivity;
import ai.ellalin.lumaq.ui.settings.LumaQMagicActivity;
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity;
import ai.ellalin.lumaq.ui.settings.LumaQSandboxBrowserActivity;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.camera3.DispatchRunnable;
import app.logshare.LogShareCoordinator;
import app.update.DispatchTask;
import app.util.Logger;
import app.util.ThreadPools;
import app.util.ToastUtils;

public final class MagicActivityActions implements Function0 {
    public final int action;
    public final LumaQMagicActivity activity;

    public MagicActivityActions(LumaQMagicActivity lumaQMagicActivity, int i) {
        this.action = i;
        this.activity = lumaQMagicActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.action;
        LumaQMagicActivity lumaQMagicActivity = this.activity;
        switch (i) {
            case 0: {
                // The clear runs off the calling thread, as a pool task named relight.model.clear,
                // so this callback returns at once.
                ThreadPools.executeNamed("relight.model.clear", new DispatchRunnable(lumaQMagicActivity, 18));
                return Unit.INSTANCE;
            }
            case 1: {
                AtomicBoolean inProgress = LogShareCoordinator.shareInProgress;
                int messageRes;
                try {
                    // compareAndSet claims the flag atomically. If a share has already set it,
                    // control falls through to the in-progress toast. After successful scheduling
                    // the flag is not cleared here.
                    if (inProgress.compareAndSet(false, true)) {
                        Context applicationContext = lumaQMagicActivity.getApplicationContext();
                        ThreadPools.executeNamed("app.logs.archive", new DispatchTask(applicationContext, lumaQMagicActivity, 6));
                        return Unit.INSTANCE;
                    }
                    messageRes = R.string.settings_share_logs_in_progress;
                } catch (Throwable th) {
                    // If scheduling throws after the flag was claimed, the flag is released here
                    // so a later tap can try again. The error is then logged and a failed toast
                    // shown.
                    inProgress.set(false);
                    Logger.error("AppLogShareCoordinator", "shareLogs: unable to schedule archive", th);
                    int failedRes = R.string.settings_share_logs_failed;
                    try {
                        ToastUtils.showToast(lumaQMagicActivity, lumaQMagicActivity.getString(failedRes), 0);
                    } catch (Throwable ignored) {
                        // Toast errors are ignored
                    }
                    return Unit.INSTANCE;
                }
                // Reached only when the flag was already set, and shows the in-progress message;
                // the callback still returns Unit even if the toast fails.
                try {
                    ToastUtils.showToast(lumaQMagicActivity, lumaQMagicActivity.getString(messageRes), 0);
                } catch (Throwable ignored) {
                    // Toast errors are ignored
                }
                return Unit.INSTANCE;
            }
            case 2: {
                lumaQMagicActivity.finish();
                return Unit.INSTANCE;
            }
            case 3: {
                lumaQMagicActivity.getClass();
                // Cases 3 to 5 each open one debug screen with an explicit class intent; this
                // activity is not finished and stays beneath it.
                lumaQMagicActivity.startActivity(new Intent(lumaQMagicActivity, LumaQSandboxBrowserActivity.class));
                return Unit.INSTANCE;
            }
            case 4: {
                lumaQMagicActivity.getClass();
                lumaQMagicActivity.startActivity(new Intent(lumaQMagicActivity, LumaQABTestDebugActivity.class));
                return Unit.INSTANCE;
            }
            case 5: {
                lumaQMagicActivity.getClass();
                lumaQMagicActivity.startActivity(new Intent(lumaQMagicActivity, LumaQRelightDebugImportActivity.class));
                return Unit.INSTANCE;
            }
            case 6: {
                lumaQMagicActivity.getClass();
                // This target is named by a class-name string rather than a class literal. It is
                // resolved only when the activity starts, and startActivity throws
                // ActivityNotFoundException if nothing matches.
                lumaQMagicActivity.startActivity(new Intent().setClassName(lumaQMagicActivity, "ai.ellalin.lumaq.debug.SandboxAlbumImportActivity"));
                return Unit.INSTANCE;
            }
            default: {
                // Any other action value does nothing beyond a null check on the activity.
                lumaQMagicActivity.getClass();
                return Unit.INSTANCE;
            }
        }
    }
}
