/*
 * Joins four strings with +, or starts a builder holding prefix, first, middle, second and suffix,
 * with the ints in decimal.
 */
package app.camera;

public final class StringConcat {
    public static String concat(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    /**
     * prefix, first, middle, second, suffix.
     */
    public static StringBuilder pairBuilder(int first, int second, String prefix, String middle, String suffix) {
        return new StringBuilder(prefix).append(first).append(middle).append(second).append(suffix);
    }
}
