package support

import app.dispatch.MultiplexedHandler
import atomics.AtomicCell
import core.SessionSpec
import groups.FeatureGroup
import hardware.CameraDetails
import sessions.CombinationException

object CommonUtils {
    fun atomicOf(value: Any?): AtomicCell = AtomicCell(value)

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
