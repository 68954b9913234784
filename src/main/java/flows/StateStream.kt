/*
 * Something with a readable current value.
 */
package flows

interface StateStream {
    fun currentValue(): Any?
}
