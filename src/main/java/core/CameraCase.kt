package core

import groups.UseCaseType
import java.util.concurrent.atomic.AtomicReference

/** A use case bound to the camera; a video case is CameraCase(VIDEO_CAPTURE). */
open class CameraCase(val type: UseCaseType)

class PreviewCase : CameraCase(UseCaseType.PREVIEW)

class AnalysisCase : CameraCase(UseCaseType.IMAGE_ANALYSIS)

/** Still capture: a pending value waits to be taken, and applySetting hands the setting to the camera. */
class StillCaptureCase(private val setting: Int) : CameraCase(UseCaseType.IMAGE_CAPTURE) {
    val pendingValue = AtomicReference<Int?>(null)

    var appliedSetting: Int? = null
        private set

    fun currentSetting(): Int = setting

    fun applySetting() {
        appliedSetting = setting
    }
}
