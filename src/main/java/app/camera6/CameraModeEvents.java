/*
 * Declares the analytics schema for camera mode selection and maps a selection outcome onto a
 * trace span. The static block registers three string properties, each limited to a fixed set of
 * values, plus the two failure span names that dispatchSelection uses. modeSelectionEvent builds
 * the matching attribute map for a result.
 */
package app.camera6;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import app.analytics.EventSchemaBuilder;
import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;
import diagnostics.TraceSpan;

// 相机模式事件上报
public abstract class CameraModeEvents {
    public static final AbTestEvent modeEvent;
    
    static {
        Pattern namePattern = AbTestEvent.NAME_PATTERN;
        EventSchemaBuilder builder = new EventSchemaBuilder("camera.mode", "select_mode");
        builder.stringProp
        ("source", TraceAttributes.oneOf(
                new HashSet<String>(Arrays.asList("panel", "swipe", "detail", "external"))
                ));
        builder.stringProp
            ("result", TraceAttributes.oneOf(
                new HashSet<String>(Arrays.asList("committed", "rejected", "rolled_back", "superseded"))
                ));
        builder.stringProp
            ("preview_result", TraceAttributes.oneOf(
                new HashSet<String>(Arrays.asList("frames_ready", "frame_timeout", "cancelled"))
                ));
        builder.span("selection_rejected");
        builder.span("selection_rolled_back");
        modeEvent = new AbTestEvent(builder);
    }
    
    public static void dispatchSelection(
            TraceSpan span
            , SelectionStatus status, PreviewResult
            previewResult) {
        // The mapping depends on SelectionStatus declaration order: ordinal 0 succeeds, 1 and 2
        // fail under their span names, and any later ordinal cancels. Reordering that enum changes
        // which branch runs.
        switch (status.ordinal()) {
            case 0: span
                        .succeed(new OutcomeSupplier(previewResult, 0));
                        break;
            case 1:
                span.fail("selection_rejected", new app.camera6.OutcomeSupplier(previewResult, 1));
                break;
            case 2:
                span.fail("selection_rolled_back", new app.camera6.OutcomeSupplier(previewResult, 2));
                break;
            default:
                span.cancel(new OutcomeSupplier(previewResult, 3));
        }
    
    }
    
    /**
     * Insertion order is kept, with result first. preview_result is added only when a preview
     * result is given, so a null leaves a one-entry map.
     */
    public static LinkedHashMap
    modeSelectionEvent(String result, PreviewResult previewResult) {
        LinkedHashMap
                attributes = new LinkedHashMap();
        attributes.put("result", result);
        if (previewResult != null) {
            attributes.put("preview_result", previewResult.value);
        }

        return attributes;
    }
}
