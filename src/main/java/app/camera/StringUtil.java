/*
 * Joins four strings in order with +; a null argument becomes "null".
 */
package app.camera;

public final class StringUtil {
    public static String concat(String a, String b, String c, String d) {
        return a + b + c + d;
    }
}
