package support

import android.util.Log
import app.dispatch.MultiplexedHandler
import atomics.AtomicCell
import core.LogGate
import core.SessionSpec
import groups.FeatureGroup
import hardware.CameraDetails
import sessions.CombinationException

object CommonUtils {
    fun atomicOf(value: Any?): AtomicCell = AtomicCell(value)

    fun logDebug(tag: String): Boolean = LogGate.isDebugEnabled(tagFor(tag))

    fun isLoggable(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)

    /** Android log tags hold at most 23 characters. */
    fun tagFor(tag: String): String = tag.take(23)

    /**
     * Throws IllegalArgumentException when a feature lacks the use case it needs, and
     * CombinationException when no group the camera supports holds all of the group's features.
     */
    fun checkCombination(details: CameraDetails, spec: SessionSpec, group: FeatureGroup) {
        for (feature in group.features) {
            val mismatch = MultiplexedHandler.checkFeatureSupport(feature, spec.useCases)
            require(mismatch == null) { "$feature needs ${mismatch?.requiredUseCases}" }
        }
        if (details.supportedGroups.none { it.containsAll(group.features) }) {
            throw CombinationException("No supported group holds ${group.features}")
        }
    }
}
