package jsonenc

import android.util.JsonWriter
import java.io.Writer

/**
 * Writes values as JSON: null, strings, numbers, booleans, collections and maps directly, an
 * object encoder's fields inside {}, a value encoder's output bare, and anything else through the
 * fallback encoder.
 */
class JsonEncodingContext(
    writer: Writer,
    private val objectEncoders: Map<Class<*>, (Any, JsonEncodingContext) -> Unit>,
    private val valueEncoders: Map<Class<*>, (Any, JsonEncodingContext) -> Unit>,
    private val fallbackEncoder: (Any, JsonEncodingContext) -> Unit,
    private val ignoreNullValues: Boolean,
) {
    val jsonWriter = JsonWriter(writer)

    fun add(value: Any?): JsonEncodingContext {
        when (value) {
            null -> jsonWriter.nullValue()
            is String -> jsonWriter.value(value)
            is Number -> jsonWriter.value(value)
            is Boolean -> jsonWriter.value(value)
            is Collection<*> -> {
                jsonWriter.beginArray()
                value.forEach { add(it) }
                jsonWriter.endArray()
            }
            is Map<*, *> -> {
                jsonWriter.beginObject()
                value.forEach { (name, item) -> add(name.toString(), item) }
                jsonWriter.endObject()
            }
            else -> {
                val objectEncoder = objectEncoders[value.javaClass]
                if (objectEncoder != null) {
                    jsonWriter.beginObject()
                    objectEncoder(value, this)
                    jsonWriter.endObject()
                } else {
                    (valueEncoders[value.javaClass] ?: fallbackEncoder)(value, this)
                }
            }
        }
        return this
    }

    /** Writes a field; a null value is left out when ignoreNullValues is set. */
    fun add(name: String, value: Any?): JsonEncodingContext {
        if (value == null && ignoreNullValues) {
            return this
        }
        jsonWriter.name(name)
        return add(value)
    }

    fun finish() {
        jsonWriter.flush()
    }
}
