package stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for every server the app talks to. Args: <server dir> (holds data.json, files/, target/tls/server.p12).
 * Hosts (../hosts): 127.0.0.2 = HTTPS on 443 and 8024, routed by the Host header; 127.0.0.3:443 = Socket.IO.
 */
val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
lateinit var dir: File

class Req(val ex: HttpExchange) {
    val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val body: ByteArray = ex.requestBody.readBytes()
    val files = mutableListOf<Pair<String, ByteArray>>()
    val params = HashMap<String, String>()
    val token = (ex.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer").replace("\"", "").trim()

    init {
        fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            params.putIfAbsent(norm(pdec(it.substringBefore('='))), pdec(it.substringAfter('=', "")))
        }
        form(ex.requestURI.rawQuery)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val text = String(body, Charsets.UTF_8).trim()
        when {
            type.startsWith("multipart/") -> multipart(type.substringAfter("boundary=").trim('"'))
            text.startsWith("{") -> runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()?.entrySet()
                ?.forEach { (k, v) -> params.putIfAbsent(norm(k), flat(v)) }
            type.contains("urlencoded") -> form(String(body, Charsets.UTF_8).replace('+', ' '))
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

/** Percent-decoding that leaves '+' alone (the app inserts many values raw). */
fun pdec(s: String): String {
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        val h = if (s[i] == '%' && i + 3 <= s.length) s.substring(i + 1, i + 3).toIntOrNull(16) else null
        if (h != null) { out.write(h); i += 3 } else { val j = s.indexOf('%', i + 1).let { if (it < 0) s.length else it }; out.write(s.substring(i, j).toByteArray()); i = j }
    }
    return out.toString(Charsets.UTF_8)
}

fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
    ex.responseHeaders.set("Content-Type", type)
    ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    ex.responseBody.use { it.write(body) }
}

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

fun handle(ex: HttpExchange) {
    try {
        val r = Req(ex)
        val path = r.path
        val ans: Any? = when {
            path.startsWith("/__stub/") -> when (path) {
                "/__stub/reset" -> { Data.load(); "\"ok\"" }
                else -> gson.toJson(Data.tables)
            }
            r.host == "udid.config-host.example" -> gson.toJson(Data.config)
            r.host == "play.google.com" -> storePage()
            r.host in Eric.hosts -> Eric.handle(r, path.removePrefix("/api"))
            path.startsWith("/api/", true) -> Evs.handle(r, pdec(path.substring(5)))
            else -> null
        }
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
        println("${r.method} ${r.host}${ex.requestURI} -> ${ans.toString().take(120)}")
    } catch (e: Throwable) {
        e.printStackTrace()
        send(ex, 500, (e.toString()).toByteArray(), "text/plain")
    } finally { ex.close() }
}

fun storePage() = "<html><body><div>詳細資訊</div><div class=\"hAyfc\"><div class=\"BgcNfc\">目前版本</div>" +
    "<span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">${Data.config.get("StoreVersion")?.asString ?: "1.6.5"}</span></div></span></div></body></html>"

fun sslContext(): SSLContext {
    val pw = "changeit".toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(dir, "target/tls/server.p12")).use { load(it, pw) } }
    val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, pw) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
}

fun main(args: Array<String>) {
    dir = File(args.getOrElse(0) { "." }).absoluteFile
    val web = System.getProperty("stub.web", "127.0.0.2")
    Data.load()
    val ctx = sslContext()
    val pool = Executors.newFixedThreadPool(16)
    for (port in listOf(443, 8024)) {
        val s = HttpsServer.create(InetSocketAddress(web, port), 64)
        s.httpsConfigurator = HttpsConfigurator(ctx)
        s.createContext("/") { handle(it) }
        s.executor = pool
        s.start()
    }
    Socket.start(System.getProperty("stub.socket", "127.0.0.3"), 443)
    println("STUB SERVER READY")
    System.out.flush()
}
