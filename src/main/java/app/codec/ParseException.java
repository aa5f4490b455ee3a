/*
 * Checked IOException subtype that carries only a message, for reporting input that cannot be
 * parsed.
 */
package app.codec;

import java.io.IOException;

public final class ParseException extends IOException {
    public ParseException(String str) {
        super(str);
    }
}
