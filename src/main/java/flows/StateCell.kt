package flows

import atomics.AtomicCell
import cache.StateSource
import functions.SuspendBlock
import symbols.NullSymbols

/** Holds one value, null stored as NullSymbols.NULL. */
class StateCell(initial: Any?) : StateStream, StateSource {
    private val cell = AtomicCell(initial ?: NullSymbols.NULL)

    override fun currentValue(): Any? = cell.value.takeIf { it !== NullSymbols.NULL }

    /** Compare-and-set on the stored form, so null is passed as NullSymbols.NULL. */
    fun replaceIf(expect: Any?, update: Any?): Boolean = cell.compareAndSet(expect, update)

    override fun getStateFlow(): StateStream = this

    override suspend fun emit(block: SuspendBlock): Any? = block.invoke(currentValue())
}

object StateCells {
    fun create(initial: Any?): StateCell = StateCell(initial)
}
