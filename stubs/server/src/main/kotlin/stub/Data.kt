package stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

typealias Row = MutableMap<String, String>

/** The in-memory state, seeded from data.json at each start (and by /__stub/reset). Tables of string rows. */
object Data {
    var tables = LinkedHashMap<String, MutableList<Row>>()
    var config = JsonObject()
    /** token -> User_Account (EVSAVIK) */
    val tokens = HashMap<String, String>()

    @Synchronized fun load() {
        val root = JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject
        config = root.getAsJsonObject("config")
        tables = LinkedHashMap()
        for ((k, v) in root.entrySet()) if (v.isJsonArray) tables[k] = v.asJsonArray.map { o ->
            LinkedHashMap<String, String>().also { r -> o.asJsonObject.entrySet().forEach { (f, x) -> r[f] = if (x.isJsonPrimitive) x.asString else x.toString() } } as Row
        }.toMutableList()
        tokens.clear(); uploads.clear()
        Eric.load()
    }

    fun t(name: String) = tables.getOrPut(name) { mutableListOf() }

    /** Next numeric id of a table's key column. */
    fun nextId(table: String, key: String) = ((t(table).maxOfOrNull { it[key]?.toIntOrNull() ?: 0 } ?: 0) + 1).toString()

    fun emp(account: String?) = t("employees").firstOrNull { it["User_Account"].equals(account, true) }
    fun empByLogin(login: String) = t("employees").firstOrNull {
        it["user_mail"].equals(login, true) || it["User_HRNO"].equals(login, true) || it["User_Account"].equals(login, true)
    }
    fun user(token: String) = tokens[token]?.let { emp(it) }

    fun newToken(e: Row) = ("evs" + java.util.UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = e["User_Account"]!! }

    fun comp(code: String?) = t("companies").firstOrNull { it["co_ename0"].equals(code, true) || it["Name"].equals(code, true) }
    fun dept(id: String?) = t("depts").firstOrNull { it["ID"] == id }

    fun now(fmt: String = "yyyy/MM/dd HH:mm:ss") = SimpleDateFormat(fmt, Locale.US).format(Date())
}

/** Makes a copy of the fields named (comma list) with "" for those missing; texts safe for the app's readers. */
fun pick(r: Map<String, String>, fields: String, extra: Map<String, String> = emptyMap()): Map<String, String> =
    fields.split(',').map { it.trim() }.associateWith { f -> clean(extra[f] ?: r[f] ?: "") }

/** Line breaks as ||Enter||, as the app's readers take them; quotes and backslashes go as JSON escapes. */
fun clean(s: String) = s.replace("\r", "").replace("\n", "||Enter||")
