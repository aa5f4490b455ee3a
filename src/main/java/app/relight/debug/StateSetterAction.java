/*
 * Writes one fixed change into a Compose MutableState on each invoke, with mode picking the
 * change. Modes 0 and 1 also record an analytics click before selecting a cache category. The
 * other modes flip or set a boolean, set a page load error, clear the state to null, increment a
 * counter or reset it to zero. The state's value type must match what the chosen mode writes or
 * reads.
 */
package app.relight.debug;

import android.content.Context;

import androidx.compose.runtime.MutableState;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateSetterAction implements Function0 {
    public final MutableState state;

    public final int mode;

    /**
     * The Context is accepted but not kept; both constructors store only the state and the mode.
     */
    public StateSetterAction(final Context context, final MutableState mutableState, final int mode) {
        this.mode = mode;
        this.state = mutableState;
    }

    public StateSetterAction(final MutableState mutableState, final int mode) {
        this.mode = mode;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        final int mode = this.mode;
        final MutableState mutableState = this.state;
        switch (mode) {
            case 0:
                AnalyticsTracker.track(AnalyticsEvent.CLEAR_ALL_PHOTOS_CLICK);
                mutableState.setValue(CacheCategory.APP_ALBUM);
                return Unit.INSTANCE;
            case 1:
                AnalyticsTracker.track(AnalyticsEvent.CLEAR_TEMP_FILES_CLICK);
                mutableState.setValue(CacheCategory.TEMPORARY);
                return Unit.INSTANCE;
            case 2:
                // Reads the current value as a Boolean, so a null or non-Boolean state throws here
                // instead of toggling.
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue())));
                return Unit.INSTANCE;
            case 3:
                mutableState.setValue(PageLoadError.LOAD_FAILED);
                return Unit.INSTANCE;
            case 4:
                mutableState.setValue(PageLoadError.INVALID_LINK);
                return Unit.INSTANCE;
            case 5:
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 6:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 7:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 8:
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 9:
                // For example, a value of 4 becomes 5; Integer.MAX_VALUE wraps to
                // Integer.MIN_VALUE.
                final Integer intValueA = Integer.valueOf(((Number) mutableState.getValue()).intValue() + 1);
                mutableState.setValue(intValueA);
                return Unit.INSTANCE;
            default:
                // Any mode above 9 or below 0 resets the counter to zero.
                mutableState.setValue(Integer.valueOf(0));
                return Unit.INSTANCE;
        }
    }
}
