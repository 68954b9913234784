/*
 * Wraps the ExifStreamReader that an ImagePacket carries as exif.
 */
package imageutil

import exif.ExifStreamReader

class ExifData(val reader: ExifStreamReader)
