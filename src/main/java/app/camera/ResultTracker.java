/*
 * Declares a final class with no fields, constructors or methods of its own.
 */
package app.camera;

public final class ResultTracker {
}
