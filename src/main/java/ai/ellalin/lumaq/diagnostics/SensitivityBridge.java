package ai.ellalin.lumaq.diagnostics;

import app.sensitivity.ContentSensitivityController;

/** Holds the content sensitivity controller that registers itself on construction. */
public final class SensitivityBridge {
    public ContentSensitivityController sensitivityController;
}
