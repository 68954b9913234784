/*
 * A video-stabilization camera feature whose value is its stabilization mode.
 */
package featuretypes

import features.CameraFeature
import stabilization.StabilizationMode

class StabilizationFeature(val mode: StabilizationMode) : CameraFeature(FeatureKind.VIDEO_STABILIZATION, mode)
