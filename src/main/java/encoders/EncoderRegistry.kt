package encoders

import encoding.EncodingException
import jsonenc.JsonEncoderConfig
import jsonenc.JsonEncodingContext

/** Object encoders by class; an object of any other type fails to encode. */
class EncoderRegistry {
    private val objectEncoders = HashMap<Class<*>, (Any, JsonEncodingContext) -> Unit>()

    val config = JsonEncoderConfig(
        objectEncoders,
        emptyMap(),
        { obj, _ -> throw EncodingException("Couldn't find encoder for type ${obj.javaClass.name}") },
        false,
    )

    fun register(type: Class<*>, encoder: (Any, JsonEncodingContext) -> Unit): EncoderRegistry {
        objectEncoders[type] = encoder
        return this
    }
}
