/*
 * A single-method function from one nullable object to another.
 */
package eventstore

fun interface StoreFunction {
    fun apply(obj: Any?): Any?
}
