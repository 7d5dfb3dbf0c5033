// STAND-IN, not the real thing: one small HTTP server on loopback that plays both the public AIP web site
// (https://aip.dfs.de, HTMLScraper.2.kt's baseURL) and the download location of the model metadata
// (https://downloads.example, AIPModelImpl.kt). Paths are those of the real URLs after the host, so only
// scheme+host+port change. Content comes from AipStandInSite.kt (invented data, not for navigation).
//   java -cp <classes>:<classpath> stubs.aip.AipStandInServerKt [--port 8099] [--edition 1|2] [--update-version 1.0.0]
package stubs.aip

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    System.setProperty("org.slf4j.simpleLogger.log.org.apache.pdfbox", "error") // its font fallback warnings
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val edition = AipEdition(opt("--edition")?.toInt() ?: 1, opt("--update-version") ?: "1.0.0")
    AipStandInServer(opt("--port")?.toInt() ?: 8099, edition).start()
}

class AipStandInServer(private val port: Int, private val site: AipEdition) {
    private class Res(val type: String, val bytes: ByteArray)

    private val base = "http://127.0.0.1:$port"
    private val downloadDir = "/OpenData/AIPBrowserDE"
    private val downloadFiles = listOf("aipde-core-model-metadata.json", "aipde-aux-model-metadata.json", "aipde-update-message.json")

    /** Everything is (re)published when the server starts: that is the Last-Modified of every resource. */
    private val lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    private val resources: Map<String, Res> = buildMap {
        val html = "text/html; charset=utf-8"
        fun html(s: String) = Res(html, s.toByteArray())
        site.nodes.forEach { n ->
            put("/BasicVFR/pages/${n.id}.html", html(site.redirectHtml(n)))
            put("/BasicVFR/${site.relCurrent(n)}", html(site.currentHtml(n)))
            if (n.kind != Kind.FOLDER) put("/BasicVFR/print/${site.relCurrent(n)}",
                if (n.kind == Kind.TEXT) Res("application/pdf", site.prints[n]!!) else html(site.printHtml(n)))
        }
        val json = listOf(site.coreModelMetadata(), site.auxModelMetadata(), site.updateMessage("$base$downloadDir"))
        downloadFiles.zip(json).forEach { (name, j) -> put("$downloadDir/$name", Res("application/json", site.encode(j).toByteArray())) }
        put("$downloadDir/", html(downloadFiles.joinToString("\n", "<html><body><h1>Downloads (stand-in)</h1>\n", "\n</body></html>\n") { """<p><a href="$it">$it</a></p>""" }))
    }

    /** Exact paths; outside /BasicVFR any path ending in a download file's name (or '/') also finds it. */
    private fun lookup(path: String): Res? = resources[path]
        ?: if (path.startsWith("/BasicVFR/")) null else resources["$downloadDir/" + path.substringAfterLast('/')]

    private var server: HttpServer? = null

    fun start() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/") { ex ->
            ex.use {
                val status = runCatching { handle(it) }.getOrElse { e -> e.printStackTrace(); 500 }
                println("${it.requestMethod} ${it.requestURI} ${it.requestHeaders.getFirst("Range") ?: ""} -> $status")
            }
        }
        server.start()
        this.server = server
        println("""AIP stand-in server: edition ${site.edition}, effective ${aipDate(site.effectiveIso)}, on $base
  site (for https://aip.dfs.de): $base/BasicVFR/pages/C00001.html
  downloads (for https://downloads.example): ${downloadFiles.joinToString { "$base$downloadDir/$it" }}""")
    }

    /** Stops serving and frees the port. */
    fun stop() {
        server?.let { it.stop(0); (it.executor as? java.util.concurrent.ExecutorService)?.shutdown() }
        server = null
    }

    private fun handle(ex: HttpExchange): Int {
        val head = ex.requestMethod == "HEAD"
        if (ex.requestMethod != "GET" && !head) return send(ex, 405, Res("text/plain", "Method not allowed\n".toByteArray()), head)
        val res = lookup(ex.requestURI.path)
            ?: return send(ex, 404, Res("text/plain; charset=utf-8", "Not found: ${ex.requestURI.path}\n".toByteArray()), head)
        ex.responseHeaders.add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified.atZone(ZoneOffset.UTC)))
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val since = ex.requestHeaders.getFirst("If-Modified-Since")
            ?.let { runCatching { ZonedDateTime.parse(it.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull() }
        if (since != null && !lastModified.isAfter(since)) {
            ex.sendResponseHeaders(304, -1)
            return 304
        }
        // One range of the forms 'a-b', 'a-' and '-n'; anything else gets the whole resource.
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return send(ex, 200, res, head)
        val size = res.bytes.size.toLong()
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) size - (b.toLongOrNull() ?: 0L) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
        if (start < 0 || start > end) {
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            return send(ex, 416, Res("text/plain", "Range not satisfiable\n".toByteArray()), head)
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
        return send(ex, 206, Res(res.type, res.bytes.copyOfRange(start.toInt(), end.toInt() + 1)), head)
    }

    private fun send(ex: HttpExchange, status: Int, res: Res, head: Boolean): Int {
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(status, if (head || res.bytes.isEmpty()) -1 else res.bytes.size.toLong())
        if (!head) ex.responseBody.write(res.bytes)
        return status
    }
}
