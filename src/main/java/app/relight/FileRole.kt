package app.relight

/**
 * Role of the file that serves as the relight source; value is the name sent to the web client.
 */
enum class FileRole(val value: String) {
    RELIGHT_INPUT_COMPRESSED("relight_input_compressed"),
    FILTER_OUTPUT("filter_output"),
    ORIGINAL("original"),
}
