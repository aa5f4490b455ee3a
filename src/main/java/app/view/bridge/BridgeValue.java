package app.view.bridge;

/** One value of an encoded message read by the log reader. */
public final class BridgeValue {
}
