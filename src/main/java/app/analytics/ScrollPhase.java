package app.analytics;

import android.app.Application;

/** The application the Umeng SDK is started with. */
public final class ScrollPhase {
    public final Application application;

    public ScrollPhase(Application application) {
        this.application = application;
    }
}
