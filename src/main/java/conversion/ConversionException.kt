/*
 * Checked exception that YuvJpegEncoder throws on a wrong plane count or a JPEG write failure.
 */
package conversion

class ConversionException(message: String, cause: Throwable?) : Exception(message, cause)
