/*
 * A session's required features and its use cases, which may be null.
 */
package core

import features.CameraFeature

class SessionSpec(val requiredFeatures: Set<CameraFeature>, val useCases: List<CameraCase?>)
