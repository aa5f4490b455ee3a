/*
 * Provides three distinct shared instances of a RelightTaskBase subclass. They declare no state of
 * their own, so they differ only by identity.
 */
package app.relight;

public final class StateSingleton extends RelightTaskBase {
    public static final StateSingleton first = new StateSingleton();
    public static final StateSingleton second = new StateSingleton();
    public static final StateSingleton third = new StateSingleton();
}
