/*
 * Pairs an image packet with an integer quality value.
 */
package capture

import packets.ImagePacket

class JpegInput(val packet: ImagePacket, val quality: Int)
