package payload

import jsonenc.JsonEncodingContext

/** A batch of events, encoded as {"events":[...]}. */
class LogBatch(val events: List<Any?>) {
    companion object {
        @JvmField
        val ENCODER: (Any, JsonEncodingContext) -> Unit = { batch, context ->
            context.add("events", (batch as LogBatch).events)
        }
    }
}
