/*
 * Throws IllegalArgumentException with the message when condition is false.
 */
package checks

object Validation {
    fun require(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }
}
