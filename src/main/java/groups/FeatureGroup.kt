/*
 * Wraps a set of camera features; a Resolved result carries one.
 */
package groups

import features.CameraFeature

class FeatureGroup(val features: Set<CameraFeature>)
