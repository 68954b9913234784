/*
 * Holds a single lens-facing integer.
 */
package hardware

class LensFacingFilter(val lensFacing: Int)
