/*
 * IOException subtype that carries only a message and adds no fields.
 */
package app.relight;

import java.io.IOException;

public final class RelightException2 extends IOException {
    public RelightException2(String str) {
        super(str);
    }
}
