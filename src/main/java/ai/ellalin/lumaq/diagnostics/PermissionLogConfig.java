/*
 * Builds the event schema for platform.permission once, when the class loads. A builder is created
 * with that name and permission_state, and each of three attributes is limited to a fixed set of
 * allowed strings. The finished builder is then wrapped into the shared config.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import app.analytics.RelightMaterialQnnRunner;
import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

public abstract class PermissionLogConfig {
  public static final AbTestEvent config;

  static {
    Pattern descriptor = AbTestEvent.pattern;
    RelightMaterialQnnRunner pb = new RelightMaterialQnnRunner(
        "platform.permission",
        "permission_state");
    // Allowed values go into a LinkedHashSet to keep their listed order and are wrapped read-only
    // before TraceAttributes.fromSet receives them.
    pb.putAttribute(
        "permission_id",
        TraceAttributes.fromSet(Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("camera", "photo_read", "photo_add")))));
    pb.putAttribute(
        "permission_state",
        TraceAttributes.fromSet(Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "authorized",
            "denied",
            "restricted",
            "limited",
            "not_determined")))));
    pb.putAttribute(
        "request_source",
        TraceAttributes.fromSet(Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "camera_guide",
            "shutter",
            "first_entry",
            "first_capture",
            "album_import")))));
    config = new AbTestEvent(pb);
  }
}
