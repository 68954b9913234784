package core

import java.nio.ByteBuffer

/** A camera frame made of planes; close() hands it back. */
class ImageFrame(private val planes: Array<Plane>) : ClosableResource {
    var isClosed = false
        private set

    fun planes(): Array<Plane> = planes

    override fun close() {
        isClosed = true
    }

    class Plane(private val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int) {
        fun buffer(): ByteBuffer = buffer
    }
}
