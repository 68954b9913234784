package symbols

object NullSymbols {
    /** What a StateCell stores for null. */
    @JvmField
    val NULL = Any()
}
