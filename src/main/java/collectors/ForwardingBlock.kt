package collectors

import functions.SuspendBlock

/** Passes each value on to block. */
class ForwardingBlock(private val block: SuspendBlock, val second: Any?) : SuspendBlock {
    override suspend fun invoke(value: Any?): Any? = block.invoke(value)
}
