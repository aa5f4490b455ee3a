/*
 * Builds two fixed AbTestEvent schemas once, in the static initializer. The first is a validation
 * summary with a rejected_total count plus one count per BridgeError value; the second is an
 * install event whose result must be one of two strings.
 */
package analytics;

import app.bridge.BridgeError;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

import app.analytics.RelightMaterialQnnRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Define the immutable analytics event schemas used by the bridge.
 */
public final class BridgeSchemas {

    public static final AbTestEvent summarySchema;
    public static final AbTestEvent installSchema;
    static {
        RelightMaterialQnnRunner builder = new RelightMaterialQnnRunner("campaign.h5_analytics_bridge", "validation_summary");
        builder.putAttribute("rejected_total", TraceAttributes.longRange(0L, 10000L));
        for (BridgeError reason : BridgeError.values()) {
            // Attribute names follow the enum, lower-cased with Locale.ROOT so the key does not
            // change with the device locale. Adding a BridgeError value therefore adds a summary
            // attribute.
            builder.putAttribute(reason.name().toLowerCase(Locale.ROOT), TraceAttributes.longRange(0L, 10000L));
        }
        summarySchema = new AbTestEvent(builder);

        RelightMaterialQnnRunner record = new RelightMaterialQnnRunner("campaign.h5_analytics_bridge", "install");
        record.putAttribute("result", TraceAttributes.enumOf(new HashSet<>(Arrays.asList(new String[]{"unsupported_webview_feature", "installation_failed"}))));
        installSchema = new AbTestEvent(record);
    }
}
