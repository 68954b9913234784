package transport

import encoders.EncoderRegistry
import payload.LogBatch
import java.net.URL

class SendRequest(val url: URL, val requestBody: LogBatch, val apiKey: String?)

data class HttpResult(val code: Int, val redirectUrl: URL?, val nextRequestWaitMillis: Long)

/** Settings for sendRequest; by default the encoder registry knows LogBatch. */
class HttpBackend(
    val readTimeoutMillis: Int,
    val dataEncoder: EncoderRegistry = EncoderRegistry().register(LogBatch::class.java, LogBatch.ENCODER),
)
