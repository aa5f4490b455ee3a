package app.view.bridge;

/** One responder of the embedding's key event chain; a key event waits for the reply of each. */
public interface BridgeItem {
}
