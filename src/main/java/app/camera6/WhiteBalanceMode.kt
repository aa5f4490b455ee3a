/*
 * The white balance setting: automatic, or adjusted manually.
 */
package app.camera6

enum class WhiteBalanceMode {
    Auto,
    Manual,
}
