// Stand-in for FCM and Google's token endpoint, for the tests and the example: the HTTPS proxy on
// localhost that the client JVM is pointed at. It tunnels each CONNECT to an HttpsServer of its own.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

private val PASSWORD = "changeit".toCharArray()

/**
 * Delivers messages to any topic and to the registered [tokens]; [delivered] keeps each delivered
 * message as it came, by the name it was answered with.
 */
class FcmStub(port: Int, private val tokens: Collection<String>) {
    val delivered = ConcurrentHashMap<String, Map<*, *>>()
    private val accessToken = UUID.randomUUID().toString()
    private val ids = AtomicLong()
    private val gson = Gson()
    private val loopback = InetAddress.getLoopbackAddress()
    private val proxy = ServerSocket(port, 50, loopback)
    private val https = HttpsServer.create(InetSocketAddress(loopback, 0), 50)
    val port: Int get() = proxy.localPort

    init {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/fcm-stub.p12").use { keys.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        https.createContext("/") { exchange -> exchange.use(::answer) }
        https.start()
        thread(isDaemon = true) {
            while (true) proxy.accept().let { thread(isDaemon = true) { tunnel(it) } }
        }
    }

    /** Answers the CONNECT and pipes the tunnel to the HttpsServer both ways. */
    private fun tunnel(client: Socket) = client.use {
        val input = client.getInputStream()
        var head = ""
        while (!head.endsWith("\r\n\r\n")) head += input.read().takeIf { it >= 0 }?.toChar() ?: return
        Socket(loopback, https.address.port).use { server ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val back = thread { runCatching { server.getInputStream().transferTo(client.getOutputStream()) } }
            runCatching { input.transferTo(server.getOutputStream()) }
            server.shutdownOutput()
            back.join()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val project = Regex("/v1/projects/([^/]+)/messages:send").matchEntire(path)?.groupValues?.get(1)
        when {
            // Any request to /token gets this one fixed access token without its body being read,
            // whereas Google's token endpoint checks the signed assertion sent to it.
            path == "/token" -> reply(exchange, 200, """{"access_token":"$accessToken","token_type":"Bearer","expires_in":3600}""")
            project == null -> reply(exchange, 404, error(404, "NOT_FOUND"))
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken" -> reply(exchange, 401, error(401, "UNAUTHENTICATED"))
            else -> {
                val message = gson.fromJson(exchange.requestBody.reader(), Map::class.java)["message"] as Map<*, *>
                val token = message["token"]
                // Only the token is checked. Topic messages and all other message content are
                // delivered unchecked, unlike FCM, which rejects malformed messages with an error.
                if (token != null && token !in tokens) {
                    val detail = """{"@type":"type.googleapis.com/google.firebase.fcm.v1.FcmError","errorCode":"UNREGISTERED"}"""
                    return reply(exchange, 404, error(404, "NOT_FOUND", detail))
                }
                val name = "projects/$project/messages/${ids.incrementAndGet()}"
                delivered[name] = message
                println("FCM stand-in delivered $name: ${gson.toJson(message)}")
                reply(exchange, 200, """{"name":"$name"}""")
            }
        }
    }

    private fun error(code: Int, status: String, detail: String = "") =
        """{"error":{"code":$code,"message":"$status","status":"$status","details":[$detail]}}"""

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Arguments: the port, then the device tokens that are registered. */
fun main(args: Array<String>) {
    val stub = FcmStub(args[0].toInt(), args.drop(1))
    println("FCM stand-in listening on localhost:${stub.port}")
    Thread.currentThread().join()
}
