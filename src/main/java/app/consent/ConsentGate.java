/*
 * Process-wide consent flag: requireConsent throws IllegalStateException naming the feature until
 * consentGiven is set true.
 */
package app.consent;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConsentGate {

    public static final AtomicBoolean consentGiven = new AtomicBoolean(false);

    public static void requireConsent(String feature) {
        if (!consentGiven.get()) {
            throw new IllegalStateException(feature.concat(" is unavailable before startup privacy consent."));
        }
    }
}
