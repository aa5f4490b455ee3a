/*
 * Identifiers for the provider slots. Each id keys at most one slot in AnalyticsManager.
 */
package app.analytics;

public enum ProviderId {
    UMENG,
    QT,
    SLS,
}
