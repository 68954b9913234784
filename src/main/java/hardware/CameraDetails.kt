package hardware

import features.CameraFeature

/** The feature groups the camera can run together. */
class CameraDetails(val supportedGroups: List<Set<CameraFeature>>)
