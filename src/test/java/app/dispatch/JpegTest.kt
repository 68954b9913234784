/*
 * Robolectric tests of the JPEG step that MultiplexedHandler builds from a QuirkSet, whose apply
 * takes a JpegInput and returns an ImagePacket. A YUV_420_888 frame should come back as JPEG of
 * its crop, with Exif rotation and reset geometry. JPEG bytes pass through, trimmed only with
 * IncorrectJpegMetadataQuirk, and an unhandled format throws. The frame is checked closed after
 * the YUV and rejection cases.
 */
package app.dispatch

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.Size
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import capture.JpegInput
import core.ImageFrame
import exif.ExifStreamReader
import hardware.QuirkSet
import imageutil.ExifData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import packets.ImagePacket
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class JpegTest {
    private fun packet(frame: ImageFrame, format: Int, exif: ExifData?): ImagePacket {
        // Every packet is 16x16 with crop Rect(2, 4, 14, 12), a 12x8 region at (2, 4), rotated 90
        // degrees.
        return ImagePacket(frame, exif, format, Size(16, 16), Rect(2, 4, 14, 12), 90, Matrix(), null)
    }

    private fun jpegFrame(bytes: ByteArray) = ImageFrame(arrayOf(ImageFrame.Plane(ByteBuffer.wrap(bytes), 0, 1)))

    private fun extract(bytes: ByteArray, vararg quirks: Any): ByteArray {
        // The Exif reader and the frame read the same bytes, at quality 100.
        val exif = ExifData(ExifStreamReader(ByteArrayInputStream(bytes)))
        val input = JpegInput(packet(jpegFrame(bytes), ImageFormat.JPEG, exif), 100)
        return (MultiplexedHandler(QuirkSet(quirks.toList())).apply(input) as ImagePacket).data as ByteArray
    }

    @Test
    fun yuvFrameIsEncodedAsTheCropWithExifRotation() {
        // A 16x16 frame, all red: Y 76, U 85, V 255.
        val planes = arrayOf(
            ImageFrame.Plane(ByteBuffer.wrap(ByteArray(256) { 76 }), 16, 1),
            ImageFrame.Plane(ByteBuffer.wrap(ByteArray(64) { 85 }), 8, 1),
            ImageFrame.Plane(ByteBuffer.wrap(ByteArray(64) { -1 }), 8, 1),
        )
        // The chroma planes are 8x8, one sample per 2x2 block, and -1 reads as 255. Traced
        // through, U -43 and V 127 give red of about 254, with green and blue at 0.
        val frame = ImageFrame(planes)
        val result = MultiplexedHandler(QuirkSet(emptyList())).apply(JpegInput(packet(frame, ImageFormat.YUV_420_888, null), 95)) as ImagePacket
        val image = ImageIO.read(ByteArrayInputStream(result.data as ByteArray))
        // The output matches the 12x8 crop, not the 16x16 frame.
        assertEquals(12 to 8, image.width to image.height)
        val pixel = image.getRGB(6, 4)
        // The bounds leave room for JPEG loss, and the hex pixel is the failure message.
        assertTrue(Integer.toHexString(pixel), (pixel shr 16 and 0xff) > 200 && (pixel shr 8 and 0xff) < 60 && (pixel and 0xff) < 60)
        // Rotation 90 becomes Exif orientation 6.
        assertEquals(6, result.exif!!.reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        assertEquals(ImageFormat.JPEG, result.format)
        assertEquals(Size(12, 8), result.size)
        assertEquals(Rect(0, 0, 12, 8), result.cropRect)
        val values = FloatArray(9)
        result.transform.getValues(values)
        // The transform translates by the crop's negated top-left, (-2, -4), which maps frame
        // coordinates into the cropped image.
        assertEquals(-2f to -4f, values[Matrix.MTRANS_X] to values[Matrix.MTRANS_Y])
        assertTrue(frame.isClosed)
    }

    @Test
    fun quirkDropsBytesBeforeALaterStartOfImage() {
        val junkFirst = byteArrayOf(-1, -40, 0, 17, 34, -1, -40, -1, -39)
        // junkFirst holds a start-of-image, three junk bytes, then a second start-of-image and an
        // end-of-image. With the quirk only the last four bytes remain, and without it nothing
        // changes.
        assertArrayEquals(byteArrayOf(-1, -40, -1, -39), extract(junkFirst, IncorrectJpegMetadataQuirk()))
        assertArrayEquals(junkFirst, extract(junkFirst))
        // No later start-of-image, and a last byte of 0xFF: the buffer is kept whole.
        val noSecondStart = byteArrayOf(-1, -40, 0, -1)
        assertArrayEquals(noSecondStart, extract(noSecondStart, IncorrectJpegMetadataQuirk()))
        // A marker chain that reaches start-of-scan is kept whole.
        val chained = byteArrayOf(-1, -40, -1, -32, 0, 4, 0, 0, -1, -38, 0, 2, -1, -40, -1, -39)
        assertArrayEquals(chained, extract(chained, IncorrectJpegMetadataQuirk()))
    }

    @Test
    fun unknownFormatIsRejectedAndTheFrameClosed() {
        val frame = jpegFrame(ByteArray(4))
        assertThrows(IllegalArgumentException::class.java) {
            // Format 17 is neither JPEG nor YUV_420_888, so apply throws, yet the frame must still
            // be closed.
            MultiplexedHandler(QuirkSet(emptyList())).apply(JpegInput(packet(frame, 17, null), 100))
        }
        assertTrue(frame.isClosed)
    }
}
