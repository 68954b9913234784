/*
 * Anything with a close method; ImageFrame implements it.
 */
package core

interface ClosableResource {
    fun close()
}
