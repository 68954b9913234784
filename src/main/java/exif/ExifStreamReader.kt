/*
 * Reads Exif metadata from an input stream through Android's ExifInterface.
 */
package exif

import android.media.ExifInterface
import java.io.InputStream

class ExifStreamReader(stream: InputStream) : ExifInterface(stream)
