/*
 * True only for a non-null case whose type is VIDEO_CAPTURE.
 */
package imageutil

import core.CameraCase
import groups.UseCaseType

object UseCaseChecks {
    fun isVideoCapture(case: CameraCase?): Boolean = case?.type == UseCaseType.VIDEO_CAPTURE
}
