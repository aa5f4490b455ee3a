/*
 * Small helpers for string building, DNG mode names and int arithmetic.
 */
package app.camera;

public abstract class ValueHelpers {

    public static String appendBoth(StringBuilder sb, String s1, String s2) {
        sb.append(s1);
        sb.append(s2);
        return sb.toString();
    }

    /**
     * Only modes 1 and 2 have names; any other mode throws NullPointerException.
     */
    public static String dngModeName(int mode) {
        if (mode == 1) return "SKIP_DNG";
        if (mode == 2) return "REQUIRE_DNG";
        throw null;
    }

    /**
     * Unknown modes give the four-letter string null, not a null reference.
     */
    public static String dngModeNameOrNull(int mode) {
        if (mode == 1) return "SKIP_DNG";
        if (mode == 2) return "REQUIRE_DNG";
        return "null";
    }

    /**
     * For example, (3, 4, 1, 2) gives 15; int overflow wraps.
     */
    public static int multiplyAdd(int a, int b, int c, int d) {
        return (a * b + c + d);
    }

    public static StringBuilder buildFloatPair(String prefix, float f1, String middle, float f2, String suffix) {
        return new StringBuilder(prefix).append(f1).append(middle).append(f2).append(suffix);
    }
}
