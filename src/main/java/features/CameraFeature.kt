package features

import core.SessionSpec
import featuretypes.FeatureKind
import hardware.CameraDetails
import java.util.Objects

/** A camera feature: a kind and its value. Features are equal when both match. */
open class CameraFeature(private val type: FeatureKind, val value: Any?) {
    open fun featureType(): FeatureKind = type

    /** Supported when some group the camera can run holds this feature. */
    fun isSupportedBy(spec: SessionSpec, details: CameraDetails): Boolean {
        return details.supportedGroups.any { this in it }
    }

    override fun equals(other: Any?): Boolean {
        return other is CameraFeature && other.featureType() == featureType() && other.value == value
    }

    override fun hashCode(): Int = Objects.hash(featureType(), value)

    override fun toString(): String = "$type($value)"
}
