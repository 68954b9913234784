package imageutil

import android.graphics.RectF

object TransformConstants {
    @JvmField
    val NORMALIZED_RECT = RectF(-1f, -1f, 1f, 1f)
}
