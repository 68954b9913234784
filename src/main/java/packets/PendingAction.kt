/*
 * A single-method action that takes and returns nothing.
 */
package packets

fun interface PendingAction {
    fun run()
}
