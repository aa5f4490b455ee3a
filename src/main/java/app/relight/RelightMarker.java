package app.relight;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Listener of {@link RelightFeatureGate#getListeners()}: called with each new relight feature state. */
public interface RelightMarker extends Function1<FeatureState, Unit> {
}
