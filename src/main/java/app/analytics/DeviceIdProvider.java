package app.analytics;

/** Held by the SLS uploader as its listener; it reads nothing from it. */
public final class DeviceIdProvider {
}
