package text

/** String joins of generated code. */
object StringConcat {
    @JvmStatic
    fun concat(first: String, second: String): String = first + second
}
