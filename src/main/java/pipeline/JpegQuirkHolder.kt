/*
 * Looks up the first IncorrectJpegMetadataQuirk in a QuirkSet once; it is null when the set has
 * none.
 */
package pipeline

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import hardware.QuirkSet

class JpegQuirkHolder(quirks: QuirkSet) {
    val jpegQuirk: IncorrectJpegMetadataQuirk? = quirks.get(IncorrectJpegMetadataQuirk::class.java)
}
