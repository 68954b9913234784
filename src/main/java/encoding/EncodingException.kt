/*
 * Unchecked exception that EncoderRegistry's fallback throws for a type with no encoder.
 */
package encoding

class EncodingException(message: String) : RuntimeException(message)
