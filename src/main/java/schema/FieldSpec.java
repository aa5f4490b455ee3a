package schema;

import diagnostics.TraceAttributes;

/** The attribute constraints of TraceAttributes under the name the camera schemas use. */
public final class FieldSpec extends TraceAttributes {
    private FieldSpec() {
        super(BOOLEAN, 0, null, 0L, 0L, false);
    }
}
