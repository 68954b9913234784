/*
 * A suspending function from one nullable value to another.
 */
package functions

interface SuspendBlock {
    suspend fun invoke(value: Any?): Any?
}
