/*
 * Identifies a resolve request by runtime environment and locale. It keys the memory cache and is
 * what the repository compares to decide whether a result is still current.
 */
package app.selrodex;

import java.util.Objects;

import app.relight.debug.RuntimeEnvironment;

public final class CacheKey {
    public final RuntimeEnvironment environment;
    public final String locale;

    public CacheKey(RuntimeEnvironment environment, String locale) {
        this.environment = environment;
        this.locale = locale;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof CacheKey)) {
                return false;
            }
            CacheKey other = (CacheKey) obj;
            // Environment is compared by identity and locale by value. hashCode hashes the same
            // two fields plus a constant, so equal keys give equal hashes.
            return this.environment == other.environment && this.locale.equals(other.locale);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.environment, 1, this.locale);
    }
}
