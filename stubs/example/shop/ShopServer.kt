// Stand-in for the shop's server behind https://shop.example/save-fcm-token, which can't be had here: a small
// HTTP server on this machine that takes the form POST, keeps the token per shop id and answers 200, or 400
// when a field is missing or the shop id is not a positive number. Starting it points https://shop.example
// at it inside this JVM, so the URL in MainActivity stays as it is.
package example.shop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

class ShopServer : AutoCloseable {
    val tokens = ConcurrentHashMap<Long, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/save-fcm-token", ::saveToken)
        server.start()
        pointShopHere(server.address.port)
    }

    private fun saveToken(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split("&")
            .map { it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") } }
            .filter { it.size == 2 }
            .associate { it[0] to it[1] }
        val token = form["token"].orEmpty()
        val shopId = form["shop_id"]?.toLongOrNull() ?: 0
        val code = when {
            exchange.requestMethod != "POST" -> 405
            token.isEmpty() || shopId <= 0 -> 400
            else -> 200.also { tokens[shopId] = token }
        }
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    override fun close() = server.stop(0)

    companion object {
        private const val SHOP_HOST = "shop.example"
        @Volatile private var shopPort = 0
        private var installed = false

        // A URL made before the factory keeps the JVM's own https handler for every other host.
        private val defaultHttps = URL("https://localhost/")

        @Synchronized
        private fun pointShopHere(port: Int) {
            shopPort = port
            if (installed) return
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection = openConnection(u, null)

                    override fun openConnection(u: URL, proxy: Proxy?): URLConnection {
                        val target = if (u.host.equals(SHOP_HOST, ignoreCase = true)) {
                            URL("http", InetAddress.getLoopbackAddress().hostAddress, shopPort, u.file)
                        } else {
                            URL(defaultHttps, u.toExternalForm())
                        }
                        return if (proxy == null) target.openConnection() else target.openConnection(proxy)
                    }
                }
            }
            installed = true
        }
    }
}
