package resolution

import features.CameraFeature
import groups.FeatureGroup

sealed class ResolveResult

class Resolved(val group: FeatureGroup) : ResolveResult()

class Unresolved private constructor() : ResolveResult() {
    companion object {
        @JvmField
        val INSTANCE = Unresolved()
    }
}

/** The feature needs one of requiredUseCases, which the session lacks. */
class UseCaseMismatch(val requiredUseCases: String, val feature: CameraFeature) : ResolveResult()
