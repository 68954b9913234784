/*
 * Exposes a state stream and runs a suspend block through emit.
 */
package cache

import flows.StateStream
import functions.SuspendBlock

interface StateSource {
    fun getStateFlow(): StateStream

    suspend fun emit(block: SuspendBlock): Any?
}
