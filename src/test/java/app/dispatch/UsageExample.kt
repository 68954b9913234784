/*
 * Exercises three handler jobs against real Android classes under Robolectric and prints their
 * results: building an SQLite event store and pruning it, resolving two camera features against a
 * session spec, and encoding a small YUV frame into a JPEG packet with Exif data.
 */
package app.dispatch

import android.database.DatabaseUtils
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.Size
import capture.JpegInput
import core.ImageFrame
import core.PreviewCase
import core.SessionSpec
import eventstore.SqlEventStore
import features.CameraFeature
import featuretypes.FeatureKind
import hardware.CameraDetails
import hardware.QuirkSet
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import packets.ImagePacket
import resolution.Resolved
import supply.InstanceHolder
import java.nio.ByteBuffer

/** Calls a few jobs as an app would and prints what they give: mvn -B -q test -Dtest=UsageExample */
@RunWith(RobolectricTestRunner::class)
class UsageExample {
    @Test
    fun run() {
        val schema = MultiplexedHandler(InstanceHolder(RuntimeEnvironment.getApplication()), 19)
        // Wrapping the first handler and calling get() is expected to yield the SqlEventStore; the
        // cast fails otherwise.
        val store = MultiplexedHandler(schema, 21).get() as SqlEventStore
        // Lists the store's table names as one comma-separated string.
        val tables = "SELECT group_concat(name) FROM sqlite_master WHERE type = 'table'"
        println("event store tables: " + DatabaseUtils.stringForQuery(store.database(), tables, null))
        println("events pruned: " + MultiplexedHandler(store, 17).runDatabaseTask())
        store.database().close()

        val fps = CameraFeature(FeatureKind.FPS_RANGE, 60)
        val hdr = CameraFeature(FeatureKind.DYNAMIC_RANGE, "HDR")
        val camera = CameraDetails(listOf(setOf(fps), setOf(hdr)))
        val spec = SessionSpec(emptySet(), listOf(PreviewCase()))
        // Each feature sits in its own set of the camera's details; the cast to Resolved throws
        // ClassCastException if resolution gives any other result.
        val result = MultiplexedHandler(camera, 27).resolveCameraFeatures(spec, arrayListOf(fps, hdr), 0, emptyList())
        println("resolved features: " + (result as Resolved).group.features)

        val gray = { size: Int, stride: Int -> ImageFrame.Plane(ByteBuffer.wrap(ByteArray(size) { -128 }), stride, 1) }
        // A 64 by 48 plane with stride 64, then two planes at half width and height, matching the
        // 4:2:0 layout that YUV_420_888 uses.
        val frame = ImageFrame(arrayOf(gray(64 * 48, 64), gray(32 * 24, 32), gray(32 * 24, 32)))
        val packet = ImagePacket(frame, null, ImageFormat.YUV_420_888, Size(64, 48), Rect(8, 8, 56, 40), 90, Matrix(), null)
        val jpeg = MultiplexedHandler(QuirkSet(emptyList())).apply(JpegInput(packet, 90)) as ImagePacket
        // exif!! throws if the encoded packet carries no Exif data.
        val orientation = jpeg.exif!!.reader.getAttribute(ExifInterface.TAG_ORIENTATION)
        println("JPEG packet: ${(jpeg.data as ByteArray).size} bytes, ${jpeg.size}, Exif orientation $orientation")
    }
}
