/*
 * Describes what one event attribute may hold and filters values against it. A static factory
 * picks one of four kinds and fixes its limits, and accept returns the value to store or null.
 * Most factories are other names for maxLength, oneOf, longRange, clamp or flag, so two different
 * names can give equal constraints.
 */
package diagnostics;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The declared constraint of one event attribute: a string up to a length, one value of a closed
 * set, a whole number in a range, or a boolean. A value that does not fit is rejected.
 */
public class TraceAttributes {
    public static final int TEXT = 0;
    public static final int ONE_OF = 1;
    public static final int RANGE = 2;
    public static final int BOOLEAN = 3;

    public final int kind;
    public final int maxLength;
    public final Set<String> values;
    public final long min;
    public final long max;
    /** Out-of-range numbers are moved to the nearest bound instead of being rejected. */
    public final boolean clamps;

    /**
     * Rejects min above max and a negative length for every kind, even though only RANGE reads the
     * bounds and only TEXT reads the length. A null value set becomes an empty set, which makes a
     * ONE_OF constraint reject everything.
     */
    protected TraceAttributes(int kind, int maxLength, Set<String> values, long min, long max, boolean clamps) {
        if (min > max || maxLength < 0) {
            throw new IllegalArgumentException("invalid attribute constraint");
        }
        this.kind = kind;
        this.maxLength = maxLength;
        this.values = values == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(values));
        this.min = min;
        this.max = max;
        this.clamps = clamps;
    }

    /**
     * maxLength(3) accepts "abc" and rejects "abcd"; the length counts UTF-16 chars.
     */
    public static TraceAttributes maxLength(int length) {
        return new TraceAttributes(TEXT, length, null, 0L, 0L, false);
    }

    public static TraceAttributes text(int length) {
        return maxLength(length);
    }

    public static TraceAttributes oneOf(Set<String> values) {
        return new TraceAttributes(ONE_OF, 0, values, 0L, 0L, false);
    }

    public static TraceAttributes allowedValues(Set<String> values) {
        return oneOf(values);
    }

    public static TraceAttributes fromSet(Set<String> values) {
        return oneOf(values);
    }

    public static TraceAttributes enumOf(Set<String> values) {
        return oneOf(values);
    }

    public static TraceAttributes of(Set<String> values) {
        return oneOf(values);
    }

    public static TraceAttributes ofValues(Set<String> values) {
        return oneOf(values);
    }

    public static TraceAttributes longRange(long min, long max) {
        return new TraceAttributes(RANGE, 0, null, min, max, false);
    }

    public static TraceAttributes range(long min, long max) {
        return longRange(min, max);
    }

    /**
     * clamp(0, 100) stores 150 as 100 and -5 as 0, where range(0, 100) would drop both.
     */
    public static TraceAttributes clamp(long min, long max) {
        return new TraceAttributes(RANGE, 0, null, min, max, true);
    }

    public static TraceAttributes flag() {
        return new TraceAttributes(BOOLEAN, 0, null, 0L, 0L, false);
    }

    public static TraceAttributes booleanValue() {
        return flag();
    }

    public static TraceAttributes bool() {
        return flag();
    }

    public static TraceAttributes booleanFlag() {
        return flag();
    }

    public static TraceAttributes required() {
        return flag();
    }

    /**
     * Returns the value to store, or null when it does not fit; numbers are stored as longs, with
     * fractions truncated.
     */
    public Object accept(Object value) {
        switch (kind) {
            case TEXT:
                // A null or non-String value fails the instanceof test, so it is rejected here and
                // in the ONE_OF case alike.
                return value instanceof String && ((String) value).length() <= maxLength ? value : null;
            case ONE_OF:
                return value instanceof String && values.contains(value) ? value : null;
            case RANGE:
                if (!(value instanceof Number)) {
                    return null;
                }
                // longValue truncates toward zero before the bounds check, so 100.7 passes
                // range(0, 100) as 100, and -0.5 passes range(0, 10) as 0.
                long number = ((Number) value).longValue();
                if (clamps) {
                    return Math.max(min, Math.min(max, number));
                }
                return number < min || number > max ? null : number;
            default:
                // Reached for BOOLEAN and for any kind number outside the four constants; in both
                // cases only Booleans are accepted.
                return value instanceof Boolean ? value : null;
        }
    }
}
