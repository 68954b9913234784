package scheduling

import routing.DeliveryContext

/** Pairs the event store with the platform scheduler that the library's caller hands in. */
class PendingRescheduler(val eventStore: Any, val scheduler: Scheduler) {
    fun interface Scheduler {
        fun schedule(context: DeliveryContext, attempt: Int, force: Boolean)
    }
}
