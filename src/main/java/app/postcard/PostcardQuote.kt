/*
 * Pairs a quote's text with an id; negative ids fail construction.
 */
package app.postcard

data class PostcardQuote(
    @JvmField val id: Int,
    @JvmField val quoteText: String,
) {
    init {
        require(id >= 0)
    }
}
