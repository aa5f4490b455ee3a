/*
 * Activity the push SDK opens for a vendor system notification. It launches the app's startup
 * screen, records the outcome under one tracing operation, and closes itself on every path,
 * including payloads the SDK cannot use.
 */
package ai.ellalin.lumaq.push;

import ai.ellalin.lumaq.LumaQStartupActivity;

import android.content.Intent;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import app.analytics.RelightMaterialQnnRunner;

import diagnostics.AbTestEvent;
import diagnostics.TraceSpan;
import diagnostics.Tracer;

import java.util.Map;

public final class LumaQPushPopupActivity extends AndroidPopupActivity {
    public static final AbTestEvent vendorNotificationLogger;

    static {
        // The two error codes registered here are the only strings this class passes to fail.
        RelightMaterialQnnRunner operation = new RelightMaterialQnnRunner("platform.push", "open_vendor_notification");
        operation.addErrorCode("vendor_notification_open_failed");
        operation.addErrorCode("vendor_notification_payload_invalid");
        vendorNotificationLogger = new AbTestEvent(operation);
    }

    @Override
    public final void onSysNoticeOpened(String title, String summary, Map extraMap) {
        TraceSpan trace = Tracer.start(vendorNotificationLogger);
        try {
            // Only a RuntimeException from the launch becomes a failed span. Other throwables
            // propagate after the finally block runs.
            startActivity(new Intent(this, LumaQStartupActivity.class).addFlags(603979776));
            trace.succeed();
        } catch (RuntimeException launchFailure) {
            trace.fail("vendor_notification_open_failed");
        } finally {
            // Runs in finally, so the popup closes whether or not the launch succeeded.
            finish();
        }
    }

    @Override
    public final void onNotPushData(Intent intent) {
        // Missing push data here and unparsable data in onParseFailed are both recorded as the
        // same payload-invalid failure, and nothing is launched.
        Tracer.start(vendorNotificationLogger).fail("vendor_notification_payload_invalid");
        finish();
    }

    @Override
    public final void onParseFailed(Intent intent) {
        Tracer.start(vendorNotificationLogger).fail("vendor_notification_payload_invalid");
        finish();
    }
}
