/*
 * Serves a chat REST API from in-memory dialogs and messages that load() rebuilds from Data's
 * dialogs and messages tables. handle() runs under the object's lock and answers login, user
 * creation and lookup by email without a token; every other route needs a token that /login put
 * into tokens, or it gets a 401. Answers are maps written as JSON, and a null answer sends a 404.
 * post() appends a message and emits it over Socket to each member's private-user room, which a
 * client joins only by subscribing with a known token; emit does nothing before start().
 */
package stub

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import stub.Data.t

/** The Eric chat REST API (messaging.example/api, service-b.example/api) over the tables ericUsers, dialogs, messages. */
object Eric {
    val hosts = setOf("messaging.example", "messaging-test.example", "service-b.example", "staging.service-b.example")
    val tokens = HashMap<String, Int>()

    class Dialog(val id: Int, var name: String?, val type: Int, var photo: String?, val occ: MutableList<IntArray>)
    class Msg(val id: Int, val at: Date, val user: Int, val dialog: Int, val body: String, val type: Int, val parent: Int?,
              val att: List<Map<String, String>>) { var revoke: Date? = null; val read = linkedSetOf<Int>() }

    val dialogs = mutableListOf<Dialog>()
    val msgs = mutableListOf<Msg>()
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    fun date(d: Date?) = d?.let { synchronized(iso) { iso.format(it) } }

    fun load() {
        tokens.clear(); dialogs.clear(); msgs.clear()
        t("dialogs").forEach { d -> dialogs += Dialog(d["id"]!!.toInt(), d["name"], d["type"]!!.toInt(), d["photo"],
            d["occupants"]!!.split(',').map { o -> o.split(':').let { intArrayOf(it[0].toInt(), it.getOrElse(1) { "0" }.toInt()) } }.toMutableList()) }
        t("messages").forEach { m -> msgs += Msg(m["id"]!!.toInt(), synchronized(iso) { iso.parse(m["created_at"]) }, m["user_id"]!!.toInt(), m["dialog_id"]!!.toInt(),
            m["body"]!!, (m["type"] ?: "0").toInt(), null, emptyList()).apply { m["read"]?.split(',')?.mapNotNullTo(read) { it.toIntOrNull() } } }
    }

    fun users() = t("ericUsers")
    fun user(id: Int) = users().firstOrNull { it["id"] == "$id" }
    fun userOut(u: Row?) = mapOf("id" to (u?.get("id")?.toInt() ?: 0)) + pick(u ?: emptyMap(), "name,email,username,original_id")
    fun members(d: Dialog) = d.occ.map { it[0] }

    fun dialogOut(d: Dialog, me: Int): Map<String, Any?> {
        val last = msgs.lastOrNull { it.dialog == d.id && it.revoke == null }
        // a private (1:1) dialog is named, for each member, after the other member
        val name = if (d.type == 3) members(d).firstOrNull { it != me }?.let { user(it)?.get("name") } ?: d.name else d.name
        return mapOf("id" to d.id, "name" to name, "type" to d.type, "photo" to d.photo,
            "occupant" to d.occ.map { mapOf("user_id" to it[0], "type" to it[1]) },
            "unread_messages_count" to msgs.count { it.dialog == d.id && it.user != me && me !in it.read && it.revoke == null },
            "last_message_date_sent" to date(last?.at), "last_message" to last?.body, "last_message_user_id" to (last?.user ?: 0))
    }

    fun msgOut(m: Msg): Map<String, Any?> = mapOf("id" to m.id, "created_at" to date(m.at), "revoke_at" to date(m.revoke), "user_id" to m.user,
        "dialog_id" to m.dialog, "body" to m.body, "type" to m.type, "parent_node" to m.parent?.let { p -> msgs.firstOrNull { it.id == p }?.let { msgOut(it) } },
        "user" to userOut(user(m.user)), "read" to m.read.map { mapOf("user_id" to it) }, "attachments" to m.att)

    fun ids(s: String) = s.split(',', ' ', '[', ']').mapNotNull { it.trim().toIntOrNull() }.distinct()

    fun post(d: Dialog, me: Int, body: String, type: Int, parent: Int? = null, att: List<Map<String, String>> = emptyList()): Msg {
        val m = Msg((msgs.maxOfOrNull { it.id } ?: 0) + 1, Date(), me, d.id, body, type, parent, att)
        msgs += m
        for (u in members(d)) Socket.emit(u, "App\\Events\\MessageCreated", gson.toJson(msgOut(m)))
        return m
    }

    fun newDialog(name: String?, type: Int, me: Int, others: List<Int>): Dialog {
        if (type == 3) dialogs.firstOrNull { it.type == 3 && members(it).toSet() == (others + me).toSet() }?.let { return it }
        return Dialog((dialogs.maxOfOrNull { it.id } ?: 0) + 1, name, type, null,
            (listOf(intArrayOf(me, 1)) + others.filter { it != me }.map { intArrayOf(it, 0) }).toMutableList()).also { dialogs += it }
    }

    @Synchronized fun handle(r: Req, path: String): Any? {
        val seg = path.trim('/').split('/')
        val me = tokens[r.token] ?: 0
        val ans: Any? = when {
            path == "/login" -> {
                val login = r.p("email", "login", "username", "account")
                val u = users().firstOrNull { it["email"].equals(login, true) || it["username"].equals(login, true) } ?: return ""
                if (r.p("password") != "00" + u["username"]) mapOf("user_id" to "", "name" to "", "access_token" to "")
                else mapOf("user_id" to u["id"], "name" to u["name"], "access_token" to ("eric" + java.util.UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = u["id"]!!.toInt() })
            }
            path == "/users" && r.method == "POST" -> {
                val email = r.p("email"); val un = r.p("username")
                userOut(users().firstOrNull { email.isNotEmpty() && it["email"].equals(email, true) || un.isNotEmpty() && it["username"].equals(un, true) }
                    ?: mutableMapOf("id" to Data.nextId("ericUsers", "id"), "name" to r.p("name"), "email" to email, "username" to un, "original_id" to r.p("original_id")).also { users().add(it) })
            }
            path.startsWith("/users/by_email") -> return users().firstOrNull { it["email"].equals(r.p("email"), true) }?.let { gson.toJson(userOut(it)) } ?: ""
            me == 0 -> { send(r.ex, 401, "{\"message\":\"Unauthenticated.\"}".toByteArray()); return Unit }
            path == "/me" -> userOut(user(me))
            path == "/users" -> users().map { userOut(it) }
            seg[0] == "users" && seg.size == 2 -> user(seg[1].toIntOrNull() ?: 0)?.also { u ->
                if (r.method == "PUT") for (k in listOf("name", "email", "username")) r.p(k).takeIf { it.isNotEmpty() }?.let { u[k] = it } }.let { userOut(it) }
            path == "/dialogs" && r.method == "POST" -> dialogOut(newDialog(r.p("name"), r.p("type").toIntOrNull() ?: 2, me,
                ids(r.p("occupants_ids", "occupants", "users", "user_ids", "userIDs", "users_ids"))), me)
            path == "/dialogs" -> dialogs.filter { me in members(it) }.map { dialogOut(it, me) }
                .sortedByDescending { it["last_message_date_sent"] as String? ?: "" }
            seg[0] == "dialogs" -> {
                val d = dialogs.firstOrNull { it.id == seg[1].toIntOrNull() } ?: return "{}"
                val m = seg.getOrNull(3)?.toIntOrNull()?.let { id -> msgs.firstOrNull { it.id == id && it.dialog == d.id } }
                when (seg.getOrNull(2)) {
                    null -> if (r.method == "DELETE") { d.occ.removeIf { it[0] == me }; if (d.occ.isEmpty()) dialogs.remove(d); mapOf("message" to "ok") } else dialogOut(d, me)
                    "update" -> {
                        r.p("name").takeIf { it.isNotEmpty() }?.let { d.name = it }
                        store(r).firstOrNull()?.let { d.photo = FILES + it.first }
                        r.p("occupants_ids", "members", "occupants", "users", "user_ids", "userIDs").takeIf { it.isNotEmpty() || "members" in r.params }?.let { s ->
                            val keep = ids(s); val owner = d.occ.firstOrNull { it[1] == 1 }?.get(0)
                            d.occ.removeIf { it[0] !in keep }; keep.filter { it !in members(d) }.forEach { d.occ += intArrayOf(it, if (it == owner) 1 else 0) }
                        }
                        dialogOut(d, me)
                    }
                    "files" -> {
                        val files = store(r)
                        val att = files.map { (s, o) -> mapOf("path" to FILES + s, "name" to java.net.URLEncoder.encode(o, "UTF-8").replace("+", "%20"),
                            "size" to "${uploads[s]!!.size}", "mime_type" to (java.net.URLConnection.guessContentTypeFromName(o) ?: "application/octet-stream")) }
                        msgOut(post(d, me, files.firstOrNull()?.second ?: "", 0, null, att))
                    }
                    "messages" -> when {
                        m == null && r.method == "POST" -> msgOut(post(d, me, r.p("body", "message", "messageBody", "content", "text"), r.p("type").toIntOrNull() ?: 0,
                            r.p("parent_id", "parentId", "parent_node", "parent", "parent_node_id").toIntOrNull()))
                        m == null -> msgs.filter { it.dialog == d.id }.reversed().map { msgOut(it) }
                        seg.getOrNull(4) == "read" -> { m.read += me
                            members(d).forEach { Socket.emit(it, "App\\Events\\MessageRead", gson.toJson(mapOf("dialog" to dialogOut(d, it), "messages" to listOf(msgOut(m))))) }; msgOut(m) }
                        seg.getOrNull(4) == "revoke" -> { if (m.user == me && m.revoke == null) { m.revoke = Date()
                            members(d).forEach { Socket.emit(it, "App\\Events\\MessageRevoke", gson.toJson(mapOf("dialog" to dialogOut(d, it), "message" to msgOut(m)))) } }; msgOut(m) }
                        seg.getOrNull(4) == "forward" -> {
                            val targets = ids(r.p("user_ids", "userIds", "users", "users_ids")).map { newDialog(user(it)?.get("name"), 3, me, listOf(it)) } +
                                ids(r.p("dialog_ids", "dialogIds", "dialogs")).mapNotNull { id -> dialogs.firstOrNull { it.id == id && me in members(it) } }
                            targets.distinct().map { msgOut(post(it, me, m.body, m.type, null, m.att)) }
                        }
                        else -> msgOut(m)
                    }
                    else -> null
                }
            }
            else -> null
        }
        return ans?.let { gson.toJson(it) } ?: run { send(r.ex, 404, "{\"message\":\"Not found\"}".toByteArray()); Unit }
    }
}

/** Socket.IO (netty-socketio 2.0.13, EIO 4 for socket.io-client 2.1.1) on socket.example:443, Laravel-Echo style. */
object Socket {
    lateinit var server: SocketIOServer

    fun start(host: String, port: Int) {
        val c = Configuration().apply {
            hostname = host; this.port = port; socketConfig.isReuseAddress = true
            keyStoreFormat = "PKCS12"; keyStorePassword = "changeit"
            keyStore = FileInputStream(File(dir, "target/tls/server.p12"))
        }
        server = SocketIOServer(c)
        server.addEventListener("subscribe", Map::class.java) { client, data, _ ->
            val ch = data["channel"]?.toString() ?: ""
            val auth = ((data["auth"] as? Map<*, *>)?.get("headers") as? Map<*, *>)?.get("Authorization")?.toString() ?: ""
            val id = synchronized(Eric) { Eric.tokens[auth.removePrefix("Bearer").replace("\"", "").trim()] }
            if (id != null && ch == "private-user.$id") client.joinRoom(ch)
            println("socket subscribe $ch ${if (id != null) "ok" else "refused"}")
        }
        server.start()
    }

    fun emit(user: Int, event: String, data: String) {
        if (::server.isInitialized) server.getRoomOperations("private-user.$user").sendEvent(event, "private-user.$user", data)
    }
}
