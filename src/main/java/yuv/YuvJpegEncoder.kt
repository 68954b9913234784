/*
 * Encodes the crop of a YUV_420_888 frame as JPEG bytes. Each crop pixel is sampled from the three
 * planes and converted to RGB. The image is then written with the ImageIO JPEG writer, and an Exif
 * APP1 segment is spliced in right after the start-of-image marker.
 */
package yuv

import android.graphics.Rect
import conversion.ConversionException
import core.ImageFrame
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

object YuvJpegEncoder {
    /**
     * Converts the crop of a YUV_420_888 frame to RGB and writes it as JPEG at quality percent,
     * with an Exif APP1 segment whose orientation gives rotationDegrees.
     */
    fun encode(image: ImageFrame, cropRect: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        val planes = image.planes()
        if (planes.size != 3) {
            throw ConversionException("Expected 3 YUV planes, got ${planes.size}", null)
        }
        val rgb = BufferedImage(cropRect.width(), cropRect.height(), BufferedImage.TYPE_INT_RGB)
        for (row in 0 until cropRect.height()) {
            for (column in 0 until cropRect.width()) {
                val x = cropRect.left + column
                val y = cropRect.top + row
                val luma = sample(planes[0], x, y)
                // Chroma is read at half resolution, one U and V per 2x2 block, so pixel (5, 7)
                // reads chroma (2, 3). Subtracting 128 centres it on zero.
                val u = sample(planes[1], x / 2, y / 2) - 128
                val v = sample(planes[2], x / 2, y / 2) - 128
                // These are the JFIF coefficients. For example, Y 76, U -43 and V 127 give red
                // 254, green 0 and blue 0.
                val red = channel(luma + 1.402 * v)
                val green = channel(luma - 0.344136 * u - 0.714136 * v)
                val blue = channel(luma + 1.772 * u)
                rgb.setRGB(column, row, (red shl 16) or (green shl 8) or blue)
            }
        }
        val output = ByteArrayOutputStream()
        try {
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val params = writer.defaultWriteParam
            params.compressionMode = ImageWriteParam.MODE_EXPLICIT
            // Quality percent is scaled to the range 0 to 1, so 95 becomes 0.95.
            params.compressionQuality = quality / 100f
            ImageIO.createImageOutputStream(output).use { stream ->
                writer.output = stream
                writer.write(null, IIOImage(rgb, null, null), params)
            }
            writer.dispose()
        } catch (e: IOException) {
            throw ConversionException("Failed to write JPEG", e)
        }
        val jpeg = output.toByteArray()
        // Keeps the two-byte start-of-image first, then the Exif segment, then the rest of the
        // writer's output.
        return jpeg.copyOfRange(0, 2) + exifSegment(rotationDegrees) + jpeg.copyOfRange(2, jpeg.size)
    }

    /**
     * The offset is y*rowStride + x*pixelStride, so strides 8 and 1 at (1, 2) read index 17.
     * Masking with 0xff turns the signed byte -1 into 255.
     */
    private fun sample(plane: ImageFrame.Plane, x: Int, y: Int): Int {
        return plane.buffer().get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xff
    }

    /**
     * toInt truncates toward zero and the result is then clamped: 254.05 gives 254, -0.2 gives 0
     * and 300 gives 255.
     */
    private fun channel(value: Double): Int = value.toInt().coerceIn(0, 255)

    /** APP1: "Exif", a big-endian TIFF header and one IFD holding the Orientation tag. */
    private fun exifSegment(rotationDegrees: Int): ByteArray {
        val orientation = when (rotationDegrees) {
            90 -> 6
            180 -> 3
            270 -> 8
            else -> 1
        }
        // The segment is 36 bytes: a 2-byte marker, then a length of 34 that counts itself. That
        // length covers 6 bytes of Exif header, 8 of TIFF header, a 2-byte entry count, one
        // 12-byte entry and a 4-byte zero next-IFD offset.
        return ByteBuffer.allocate(36)
            .putShort(0xFFE1.toShort()).putShort(34).put("Exif\u0000\u0000".toByteArray())
            .put("MM".toByteArray()).putShort(42).putInt(8)
            .putShort(1).putShort(0x0112).putShort(3).putInt(1).putShort(orientation.toShort()).putShort(0)
            .putInt(0)
            .array()
    }
}
