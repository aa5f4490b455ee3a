package app.bridge;

/** Why the web analytics bridge rejected an event; each reason is counted. */
public enum BridgeError {
    INVALID_ORIGIN,
    MALFORMED_PAYLOAD,
    UNKNOWN_TOP_LEVEL_FIELD,
    UNSUPPORTED_SCHEMA_VERSION,
    MISSING_REQUIRED_FIELD,
    INVALID_IDENTIFIER,
    INVALID_OPTIONAL_FIELD
}
