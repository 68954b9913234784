/*
 * Supplies a value on demand through get.
 */
package injection

interface ValueProvider {
    fun get(): Any?
}
