/*
 * Robolectric tests that drive the handler's sendRequest through HttpBackend against a local
 * HttpServer, checking the returned HttpResult and what the server received. Each test registers
 * one exchange handler on the root context and gets a /log URL; that handler stores the API key
 * header and the gunzipped request body in volatile fields, since it runs on the server's thread.
 */
package app.dispatch

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payload.LogBatch
import transport.HttpBackend
import transport.HttpResult
import transport.SendRequest
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    /**
     * Port 0 lets the system pick a free port, read back later through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Volatile
    private var received = ""

    @Volatile
    private var receivedKey: String? = null

    private fun serve(code: Int, header: Pair<String, String>, body: ByteArray): URL {
        server.createContext("/") { exchange ->
            receivedKey = exchange.requestHeaders.getFirst("X-Goog-Api-Key")
            received = GZIPInputStream(exchange.requestBody).readBytes().decodeToString()
            exchange.responseHeaders.add(header.first, header.second)
            // A length of -1 tells HttpServer the response has no body, as in the redirect case.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return URL("http://127.0.0.1:${server.address.port}/log")
    }

    private fun send(url: URL, events: List<Any?>, apiKey: String? = null): HttpResult {
        return MultiplexedHandler(HttpBackend(5000), 26).sendRequest(SendRequest(url, LogBatch(events), apiKey))
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    @Test
    fun okResponseGivesItsWaitAndTheServerGetsGzipJson() {
        val body = ByteArrayOutputStream()
        GZIPOutputStream(body).use { it.write("""{"status":"ok","nextRequestWaitMillis":"1500"}""".toByteArray()) }
        val url = serve(200, "Content-Encoding" to "gzip", body.toByteArray())
        // The wait arrives as the string "1500" inside a gzip-encoded body and comes back as
        // 1500L.
        assertEquals(HttpResult(200, null, 1500L), send(url, listOf("e1", 2, mapOf("k" to true)), "key"))
        assertEquals("""{"events":["e1",2,{"k":true}]}""", received)
        assertEquals("key", receivedKey)
    }

    @Test
    fun redirectGivesItsLocation() {
        val url = serve(302, "Location" to "http://127.0.0.1:9/next", ByteArray(0))
        val result = send(url, emptyList())
        assertEquals(302, result.code)
        assertEquals("http://127.0.0.1:9/next", result.redirectUrl.toString())
        // With no API key, the header is not sent at all.
        assertEquals(null, receivedKey)
    }

    @Test
    fun failuresBeforeAResponseAreMapped() {
        // Binding and closing a ServerSocket leaves a port with nothing listening, so the
        // connection fails and maps to 500 with zero wait.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(HttpResult(500, null, 0L), send(URL("http://127.0.0.1:$closedPort/log"), emptyList()))
        val url = serve(200, "Content-Type" to "application/json", "{}".toByteArray())
        // A plain Any() among the events yields 400 even though the server would answer 200.
        assertEquals(HttpResult(400, null, 0L), send(url, listOf(Any())))
    }
}
