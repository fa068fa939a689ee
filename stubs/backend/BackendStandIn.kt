// Stand-in for the sign-in backend (a sign-in service, not rebuilt here): an HTTP server on
// 127.0.0.1 at an ephemeral port. It answers each path with the JSON a caller set for it and
// records every request it gets.
package backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn : AutoCloseable {

    class Reply(val status: Int, val body: String) {
        var served = false
    }

    class Request(val method: String, val path: String, val query: String?, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Replies by path prefix, in the order given; the last one is repeated until another is set. */
    private val replies = LinkedHashMap<String, ArrayDeque<Reply>>()

    val requests = CopyOnWriteArrayList<Request>()

    /** The base URL to point the SDK at. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(Request(exchange.requestMethod, path, exchange.requestURI.rawQuery, exchange.requestBody.readBytes().decodeToString()))
            val reply = next(path) ?: Reply(404, """{"message":"No answer set for $path"}""")
            val bytes = reply.body.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Answers requests whose path starts with [path] with [json]; several calls queue replies. */
    @Synchronized
    fun answer(path: String, json: String, status: Int = 200): BackendStandIn {
        val queue = replies.getOrPut(path) { ArrayDeque() }
        if (queue.singleOrNull()?.served == true) queue.clear()
        queue.addLast(Reply(status, json))
        return this
    }

    fun requestsTo(path: String): List<Request> = requests.filter { it.path.startsWith(path) }

    @Synchronized
    private fun next(path: String): Reply? {
        val queue = replies.entries.filter { path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value ?: return null
        return (if (queue.size > 1) queue.removeFirst() else queue.firstOrNull())?.also { it.served = true }
    }

    override fun close() = server.stop(0)
}
