/*
 * Supplier that runs one provider step, chosen by action: 0 calls prepare, 1 returns
 * getPrepareResult, and any other value calls initialize. AnalyticsManager uses 1 for preparation
 * and 2 for initialization.
 */
package app.analytics;

import java.util.function.Supplier;

public final class ProviderCall implements Supplier {
    public final int action;
    public final AnalyticsProvider provider;

    public ProviderCall(AnalyticsProvider provider, int action) {
        this.action = action;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        switch (this.action) {
            case 0: {
                return this.provider.prepare();
            }
            case 1: {
                return this.provider.getPrepareResult();
            }
        }
        return this.provider.initialize();
    }
}
