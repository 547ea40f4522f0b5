/*
 * STAND-IN for the three outside data sources that DataRefreshBridge reads: the brawler and map
 * pages, the pro feed and the draft engine. A small HTTP server on 127.0.0.1 serves the files of
 * one folder, each host's files in a subfolder named after the host, and https is routed to it
 * inside this JVM through a URL stream handler, so the bridge's fixed addresses reach it as they are.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object DataSources {
    private lateinit var root: File
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val file = File(root, ex.requestURI.path)
            if (file.isFile) {
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        start()
    }

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    URL("http", "127.0.0.1", server.address.port, "/" + u.host + u.file).openConnection()
            }
        }
    }

    /** Serves [folder] from now on: https://host/path answers with folder/host/path. */
    fun serve(folder: File) {
        root = folder
    }
}
