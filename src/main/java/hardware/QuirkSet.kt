package hardware

class QuirkSet(private val quirks: List<Any>) {
    /** The first quirk of the given type, or null. */
    fun <T> get(type: Class<T>): T? {
        return quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
    }
}
