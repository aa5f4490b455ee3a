/*
 * Mutable holder for a single enabled flag, false until set.
 */
package app.postcard;

public final class StateHolder {
    public boolean enabled;
}
