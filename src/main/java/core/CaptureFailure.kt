/*
 * An exception that carries an integer code alongside its message and cause.
 */
package core

class CaptureFailure(message: String, val code: Int, cause: Throwable?) : Exception(message, cause)
