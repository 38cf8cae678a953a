package stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for every server the app talks to. Args: <server dir> (holds data.json, files/, target/tls/server.p12).
 * Hosts (../hosts): 127.0.0.2 = HTTPS on 443 and 8024, routed by the Host header; 127.0.0.3:443 = Socket.IO;
 * 127.0.0.4:8024 = plain HTTP (same routes) for the fixed IP addresses in the code.
 */
val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
lateinit var dir: File

/** One HTTP/1.1 exchange, read by hand: the app sends raw '|', '{', ... in queries, which java.net.URI rejects. */
class Ex(private val inp: InputStream, val out: OutputStream) {
    private fun line(): String? {
        val b = ByteArrayOutputStream(); var c: Int
        while (inp.read().also { c = it } >= 0) { if (c == '\n'.code) return b.toString(Charsets.UTF_8).trimEnd('\r'); b.write(c) }
        return if (b.size() > 0) b.toString(Charsets.UTF_8) else null
    }
    val start = line() ?: ""
    val method = start.substringBefore(' ')
    val target = start.substringAfter(' ').substringBeforeLast(" HTTP/")
    val headers = generateSequence { line()?.takeIf { it.isNotEmpty() } }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    val body: ByteArray = if (headers["transfer-encoding"]?.contains("chunked") == true) ByteArrayOutputStream().also { o ->
        while (true) { val n = (line() ?: "0").substringBefore(';').trim().toInt(16); if (n == 0) { line(); break }; o.write(inp.readNBytes(n)); line() }
    }.toByteArray() else inp.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0)
    var sent = false
    fun send(code: Int, b: ByteArray, type: String) {
        sent = true
        // Every response closes the connection, and its reason phrase is "OK" for 200 and "Error"
        // for any other code. A client therefore gets one exchange per connection, where HTTP/1.1
        // keeps connections open by default and uses a phrase that matches each code.
        out.write(("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${b.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(b); out.flush()
    }
}

class Req(val ex: Ex) {
    val host = (ex.headers["host"] ?: "").substringBefore(':').lowercase()
    val method: String = ex.method
    val path: String = ex.target.substringBefore('?')
    val body: ByteArray = ex.body
    val files = mutableListOf<Pair<String, ByteArray>>()
    val params = HashMap<String, String>()
    val token = (ex.headers["authorization"] ?: "").removePrefix("Bearer").replace("\"", "").trim()

    init {
        fun form(s: String?) = s?.replace('+', ' ')?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            params.putIfAbsent(norm(pdec(it.substringBefore('='))), pdec(it.substringAfter('=', "")))
        }
        form(ex.target.substringAfter('?', ""))
        val type = ex.headers["content-type"] ?: ""
        val text = String(body, Charsets.UTF_8).trim()
        when {
            type.startsWith("multipart/") -> multipart(type.substringAfter("boundary=").trim('"'))
            text.startsWith("{") -> runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()?.entrySet()
                ?.forEach { (k, v) -> params.putIfAbsent(norm(k), flat(v)) }
            type.contains("urlencoded") -> form(String(body, Charsets.UTF_8))
        }
    }

    private fun flat(v: com.google.gson.JsonElement): String = when {
        v.isJsonNull -> ""
        v.isJsonArray -> v.asJsonArray.joinToString(",") { flat(it) }
        v.isJsonObject -> v.toString().also { s -> v.asJsonObject.entrySet().forEach { (k, x) -> params.putIfAbsent(norm(k), flat(x)) } }
        else -> v.asString
    }

    private fun multipart(boundary: String) {
        val all = String(body, Charsets.ISO_8859_1)
        for (part in all.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (head.isEmpty()) continue
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            val fn = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fn != null) files += String(fn.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) to data
            else params.putIfAbsent(norm(name), String(data, Charsets.UTF_8))
        }
    }

    /** First parameter found under any of the names (case and '_' ignored). */
    fun p(vararg names: String): String = names.firstNotNullOfOrNull { params[norm(it)] } ?: ""
}

fun norm(s: String) = s.lowercase().replace("_", "")

/** Percent-decoding; a query or form reads '+' as a space before it (see form), a path keeps it. */
fun pdec(s: String): String {
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        // A '%' without two hex digits after it is copied as is, whereas java.net.URLDecoder
        // throws IllegalArgumentException for such an escape.
        val h = if (s[i] == '%' && i + 3 <= s.length) s.substring(i + 1, i + 3).toIntOrNull(16) else null
        if (h != null) { out.write(h); i += 3 } else { val j = s.indexOf('%', i + 1).let { if (it < 0) s.length else it }; out.write(s.substring(i, j).toByteArray()); i = j }
    }
    return out.toString(Charsets.UTF_8)
}

fun send(ex: Ex, code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") = ex.send(code, body, type)

/** Uploaded files (name -> bytes), served under /files/ like the files in <dir>/files. */
val uploads = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

fun fileBytes(name: String): ByteArray? {
    val f = File(dir, "files/$name")
    return uploads[name] ?: if (f.isFile && f.canonicalPath.startsWith(File(dir, "files").canonicalPath)) f.readBytes()
    else if (Regex("(?i).*\\.(jpe?g|png)$").matches(name)) picture(name) else null
}

/** A small picture computed from the name, for avatars and room pictures without a file. */
fun picture(name: String): ByteArray {
    val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(name.hashCode() or 0x404040 and 0xFFFFFF); g.fillRect(0, 0, 64, 64)
    g.color = Color.WHITE; g.drawString(name.substringAfterLast('/').take(6), 4, 36); g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, if (name.endsWith("png", true)) "png" else "jpg", it) }.toByteArray()
}

fun handle(ex: Ex) {
    try {
        val r = Req(ex)
        val path = r.path
        val ans: Any? = synchronized(Data) { when { // one request at a time: the tables are plain lists and maps
            path.startsWith("/__stub/") -> when (path) {
                "/__stub/reset" -> { Data.load(); "\"ok\"" }
                "/__stub/config" -> { JsonParser.parseString(String(r.body)).asJsonObject.entrySet().forEach { (k, v) -> Data.config.add(k, v) }; "\"ok\"" }
                else -> gson.toJson(Data.tables)
            }
            r.host == "udid.config-host.example" -> gson.toJson(Data.config)
            r.host == "play.google.com" -> storePage()
            r.host in Eric.hosts -> Eric.handle(r, path.removePrefix("/api"))
            path.startsWith("/api/", true) -> Evs.handle(r, pdec(path.substring(5)))
            else -> null
        } }
        when (ans) {
            null -> {
                val name = pdec(path.trimStart('/').removePrefix("files/"))
                val bytes = fileBytes(name)
                if (bytes == null) send(ex, 404, "Not found".toByteArray(), "text/plain")
                else send(ex, 200, bytes, java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
            }
            Unit -> {}
            is ByteArray -> send(ex, 200, ans)
            else -> send(ex, 200, ans.toString().toByteArray(), if (r.host == "play.google.com") "text/html; charset=utf-8" else "application/json; charset=utf-8")
        }
        println("${r.method} ${r.host}${ex.target} -> ${ans.toString().take(120)}")
    } catch (e: Throwable) {
        e.printStackTrace()
        if (!ex.sent) send(ex, 500, (e.toString()).toByteArray(), "text/plain")
    }
}

fun storePage() = "<html><body><div>詳細資訊</div><div class=\"hAyfc\"><div class=\"BgcNfc\">目前版本</div>" +
    "<span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">${Data.config.get("StoreVersion")?.asString ?: "1.6.5"}</span></div></span></div></body></html>"

fun sslContext(): SSLContext {
    val pw = "changeit".toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(dir, "target/tls/server.p12")).use { load(it, pw) } }
    val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, pw) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
}

fun main(args: Array<String>) = try { start(args) } catch (e: Throwable) { e.printStackTrace(); kotlin.system.exitProcess(1) }

fun start(args: Array<String>) {
    dir = File(args.getOrElse(0) { "." }).absoluteFile
    val web = System.getProperty("stub.web", "127.0.0.2")
    Data.load()
    val ctx = sslContext()
    val pool = Executors.newCachedThreadPool()
    // Each accepted socket serves exactly one request and is then closed. Failures inside handle
    // on that socket are dropped silently by runCatching.
    fun serve(ss: ServerSocket) = Thread { while (true) { val c = ss.accept().apply { soTimeout = 60000 }; pool.execute { c.use { runCatching { handle(Ex(it.getInputStream(), it.getOutputStream())) } } } } }.start()
    for (port in listOf(443, 8024)) serve(ctx.serverSocketFactory.createServerSocket(port, 64, InetAddress.getByName(web)))
    // cleartext, for the fixed addresses in the code (http://203.0.113.x:8024) once a setting points them here
    serve(ServerSocket(8024, 64, InetAddress.getByName(System.getProperty("stub.plain", "127.0.0.4"))))
    Socket.start(System.getProperty("stub.socket", "127.0.0.3"), 443)
    println("STUB SERVER READY")
    System.out.flush()
}
