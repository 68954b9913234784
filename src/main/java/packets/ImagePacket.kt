package packets

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import imageutil.ExifData

/** Image data (a frame or JPEG bytes) with its format and geometry. */
class ImagePacket(
    val data: Any,
    val exif: ExifData?,
    val format: Int,
    val size: Size,
    val cropRect: Rect,
    val rotationDegrees: Int,
    val transform: Matrix,
    val captureMetadata: Any?,
)
