/*
 * Holds one volatile value; compareAndSet replaces it only when the current value is the very same
 * reference as expect, going through the shared UPDATER.
 */
package atomics

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A value updated atomically through UPDATER. */
class AtomicCell(@Volatile @JvmField var value: Any?) {
    fun compareAndSet(expect: Any?, update: Any?): Boolean = UPDATER.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val UPDATER: AtomicReferenceFieldUpdater<AtomicCell, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicCell::class.java, Any::class.java, "value")
    }
}
