/*
 * Builds type-tagged attribute values, either from a Java object in of() or from a type name and
 * text in parse(). Every successful parse ends in of(), so its checks apply to both paths.
 */
package analytics.sls;

import app.camera.Strings;

// A scalar attribute value tagged with its type (1 null, 2 string, 3 boolean, 4 byte, 5 short,
// 6 int, 7 long, 8 float, 9 double).
public final class ScalarValue
{
    public final int type;
    public final Object value;

    public ScalarValue(final int type, final Object value)
    {
        this.type = type;
        this.value = value;
    }

    // Wraps a supported value; throws "invalid_payload" for other types and non-finite numbers.
    public static ScalarValue of(final Object x)
    {
        // The checks are exact class tests with no widening: a Byte stays type 4, and any other
        // class, such as another Number subclass, falls through to the final throw.
        if (x == null) {
            return new ScalarValue(1, null);
        }
        if (x instanceof String) {
            return new ScalarValue(2, x);
        }
        if (x instanceof Boolean) {
            return new ScalarValue(3, x);
        }
        if (x instanceof Byte) {
            return new ScalarValue(4, x);
        }
        if (x instanceof Short) {
            return new ScalarValue(5, x);
        }
        if (x instanceof Integer) {
            return new ScalarValue(6, x);
        }
        if (x instanceof Long) {
            return new ScalarValue(7, x);
        }
        if (x instanceof Float) {
            // NaN and both infinities are rejected here, and the Double branch below does the
            // same.
            if (!Float.isFinite((Float) x)) {
                throw new IllegalArgumentException("invalid_payload");
            }
            return new ScalarValue(8, x);
        }
        if (x instanceof Double) {
            if (!Double.isFinite((Double) x)) {
                throw new IllegalArgumentException("invalid_payload");
            }
            return new ScalarValue(9, x);
        }
        throw new IllegalArgumentException("invalid_payload");
    }

    // Parses a value from its type name and string form; throws on an unknown type name or a bad value.
    public static ScalarValue parse(final String type, final String value)
    {
        // A null name throws before any comparison, and an unrecognised name throws
        // IllegalArgumentException in the else branch.
        if (type == null) {
            throw new NullPointerException("Name is null");
        }
        final int kind;
        if (type.equals("NULL")) {
            kind = 1;
        } else if (type.equals("STRING")) {
            kind = 2;
        } else if (type.equals("BOOLEAN")) {
            kind = 3;
        } else if (type.equals("BYTE")) {
            kind = 4;
        } else if (type.equals("SHORT")) {
            kind = 5;
        } else if (type.equals("INT")) {
            kind = 6;
        } else if (type.equals("LONG")) {
            kind = 7;
        } else if (type.equals("FLOAT")) {
            kind = 8;
        } else {
            if (!type.equals("DOUBLE")) {
                throw new IllegalArgumentException("No enum constant ai.ellalin.lumaq.analytics.sls.SlsScalarValue.Type."
                        .concat(type));
            }
            kind = 9;
        }
        // Cases 0 to 8 follow the type names in order, NULL through DOUBLE, and each one parses
        // the text and then goes through of().
        switch (Strings.decrementChecked(kind)) {
        case 0:
            return of(null);
        case 1:
            // A null value here yields type 1, not 2, because of(null) is checked first. For
            // example, parse("STRING", null) gives type 1.
            return of(value);
        case 2:
            // Only the exact lowercase words pass this check. Boolean.valueOf alone would read
            // "TRUE" as true and any other text as false.
            if (!"true".equals(value) && !"false".equals(value)) {
                throw new IllegalArgumentException();
            }
            return of(Boolean.valueOf(value));
        case 3:
            // The valueOf calls throw NumberFormatException, an IllegalArgumentException, on bad
            // or out-of-range text; for example, "300" fails for BYTE.
            return of(Byte.valueOf(value));
        case 4:
            return of(Short.valueOf(value));
        case 5:
            return of(Integer.valueOf(value));
        case 6:
            return of(Long.valueOf(value));
        case 7:
            // Float.valueOf accepts "NaN" and "Infinity", and of() then rejects them with
            // invalid_payload.
            return of(Float.valueOf(value));
        case 8:
            return of(Double.valueOf(value));
        }
        throw new IllegalArgumentException("invalid_payload");
    }
}
