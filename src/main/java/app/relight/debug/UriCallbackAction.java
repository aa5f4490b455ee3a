/*
 * Passes a stored value to a one-argument callback on invoke. Mode 0 casts the value to a Uri and
 * passes it as is; any other mode casts it to PlayMaterialCategory and passes only its id.
 */
package app.relight.debug;

import android.net.Uri;

import pelnerex.gallery.PlayMaterialCategory;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class UriCallbackAction implements Function0 {
    public final int mode;
    public final Function1 onValue;
    public final Object value;

    public UriCallbackAction(final Function1 onValue, final Object value, final int mode) {
        this.mode = mode;
        this.onValue = onValue;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        final int mode = this.mode;
        if (mode != 0) {
            // A value of the wrong type for the mode throws ClassCastException here or at the Uri
            // cast.
            final String id = ((PlayMaterialCategory) this.value).id;
            this.onValue.invoke(id);
            return Unit.INSTANCE;
        } else {
            final Uri uri = (Uri) this.value;
            this.onValue.invoke(uri);
            return Unit.INSTANCE;
        }
    }
}
