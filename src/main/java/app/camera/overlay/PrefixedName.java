/*
 * Keeps a name together with a class name qualified by a prefix, so "FlutterActivity" becomes
 * "io.flutter.embedding.android.FlutterActivity"; the two short constructors differ only in the
 * flag they set.
 */
package app.camera.overlay;

public final class PrefixedName {
    public final String name;
    public final String qualifiedName;
    public final boolean isPrefixed;

    public PrefixedName(String name, String className) {
        this(name, className, "io.flutter.embedding.android.", true);
    }

    public PrefixedName(String name, String className, String prefix, boolean isPrefixed) {
        this.name = name;
        this.qualifiedName = prefix.concat(className);
        this.isPrefixed = isPrefixed;
    }

    public PrefixedName(String name, String className, int flags) {
        this(name, className, "io.flutter.embedding.android.", false);
    }
}
