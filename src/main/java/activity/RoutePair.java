/*
 * Holds an immutable pair of strings, a key and a value.
 */
package activity;

public final class RoutePair {
    public final String key;
    public final String value;

    public RoutePair(String str, String str2) {
        this.key = str;
        this.value = str2;
    }
}
