/*
 * Checked exception thrown when no supported group holds a feature group.
 */
package sessions

class CombinationException(message: String) : Exception(message)
