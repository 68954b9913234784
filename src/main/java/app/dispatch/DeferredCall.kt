package app.dispatch

import pipeline.ResultCallback

/**
 * A call posted for later: kinds 14 and 12 (the error and failure listeners of reportError) both
 * hand value, a Throwable, to the listener's onFailure.
 */
class DeferredCall(
    @JvmField val kind: Int,
    @JvmField val listener: Any?,
    @JvmField val value: Any?,
) : Runnable {
    override fun run() {
        (listener as ResultCallback).onFailure(value as Throwable)
    }
}
