package llc.itdev.incy

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import llc.itdev.incy.platform.GeoAssets
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** A loopback HTTP server answering every path with [status] and whatever [body] returns for the request now. */
fun localHttpServer(status: () -> Int = { 200 }, body: (HttpExchange) -> String): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body(exchange).toByteArray()
            exchange.sendResponseHeaders(status(), if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Removes the stores a test may have left in the (test) config folder. */
fun clearStores() {
    listOf("configs.json", "subscriptions.json").forEach { File(GeoAssets.configDir, it).delete() }
}
