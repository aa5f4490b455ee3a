package diagnostics;

import java.util.Set;

/** The attribute constraints under the names the camera event builders use. */
public final class AttributePolicy extends TraceAttributes {
    private AttributePolicy() {
        super(BOOLEAN, 0, null, 0L, 0L, false);
    }

    public static TraceAttributes enumeration(Set<String> values) {
        return oneOf(values);
    }

    public static TraceAttributes gate() {
        return flag();
    }

    public static TraceAttributes reason(int length) {
        return maxLength(length);
    }
}
