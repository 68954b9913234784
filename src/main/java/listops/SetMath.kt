package listops

object SetMath {
    /** The set's items, then the others, in insertion order. */
    fun <T> union(set: Set<T>, items: Iterable<T>): Set<T> = set + items
}
