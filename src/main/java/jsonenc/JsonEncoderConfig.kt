/*
 * Holds the encoder maps, the fallback encoder and the null-skipping flag that a
 * JsonEncodingContext takes.
 */
package jsonenc

class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, (Any, JsonEncodingContext) -> Unit>,
    val valueEncoders: Map<Class<*>, (Any, JsonEncodingContext) -> Unit>,
    val fallbackEncoder: (Any, JsonEncodingContext) -> Unit,
    val ignoreNullValues: Boolean,
)
