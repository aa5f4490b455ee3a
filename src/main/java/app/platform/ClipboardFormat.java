/*
 * Maps a MIME type string to a clipboard format; only text/plain resolves.
 */
package app.platform;

import app.camera.Strings;

public enum ClipboardFormat {
    PLAIN_TEXT;

    public static ClipboardFormat fromMimeType(String mime) throws NoSuchFieldException {
        ClipboardFormat[] formats = values();
        for (ClipboardFormat f : formats) {
            // The test checks mime rather than f, so text/plain returns the first constant, and
            // any other value, null included, reaches the throw.
            if ("text/plain".equals(mime)) return f;
        }
        throw new NoSuchFieldException(Strings.concatBuilder("No such ClipboardContentFormat: ", mime));
    }
}
