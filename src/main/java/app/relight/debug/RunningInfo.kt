/*
 * Holds a url and port on top of RunningBase. Equals, hashCode and toString all use both fields,
 * so equal pairs compare equal and hash alike.
 */
package app.relight.debug

class RunningInfo(
    val url: String,
    val port: Int
) : RunningBase(){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RunningInfo) return false
        return url == other.url && port == other.port
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + port
        return result
    }

    override fun toString(): String {
        return "Running(url=$url, port=$port)"
    }
}
