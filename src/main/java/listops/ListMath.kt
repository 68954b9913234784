/*
 * Gives distinct items in first-seen order, or a list with one item appended.
 */
package listops

object ListMath {
    fun <T> distinctOf(items: Iterable<T>): List<T> = items.distinct()

    fun <T> withItem(item: T, items: Collection<T>): List<T> = items + item
}
