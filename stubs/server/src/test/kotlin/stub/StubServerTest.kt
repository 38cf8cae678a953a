package stub

import io.socket.client.IO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The server in this (plain, non-Robolectric) JVM; the client reaches it by name through ../hosts and the trust store. */
class StubServerTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = main(arrayOf("."))
        @AfterClass @JvmStatic fun down() = Socket.server.stop()
    }

    private val http = OkHttpClient()
    private fun call(url: String, token: String = "", method: String = "GET", body: String? = null): String {
        val b = Request.Builder().url(url).header("Authorization", "Bearer $token")
        if (method != "GET") b.method(method, (body ?: "").toRequestBody("application/json".toMediaType()))
        return http.newCall(b.build()).execute().use { it.body!!.string() }
    }

    @Test fun loginFlowAndLists() {
        assertTrue(call("https://udid.config-host.example/android/YWA_Android.json?v=1").contains("Android_Version"))
        assertEquals("Wrong password", call("https://corp-portal.example/api/Auth/login?email=amy@evsavik.example&password=x&deviceID="))
        val tok = call("https://corp-portal.example/api/Auth/login?email=amy@evsavik.example&password=amy123&deviceID=").trim('"')
        assertTrue(call("https://corp-portal.example/api/Employee?returnJSON=true", tok).contains("\"User_HRNO\":\"A001\""))
        assertTrue(call("https://api-host-a.example/api/Login?HRNO=A001&PWD=amy123&DeviceID=", method = "POST", body = "{}").startsWith("[[{"))
        assertEquals("{\"Message\":\"Auth Wrong\"}", call("https://mis.example/api/Job/GetList?ListType=List&DataStatus=all", "nope"))
        val id = call("https://mis.example/api/Job/SaveJob?JI_ID=0&Proj_ID=0&Item_Name=NewTask&Item_Context=c&Response_Account=cindy&Response_Company=YD" +
            "&Response_Name=x&IsAssign=true&NeedConfirm=true&PrelimDate_S=2027/01/01&PrelimDate_E=2027/01/02&MRB_ID=0", tok, "POST").trim('"')
        assertTrue(call("https://mis.example/api/Job/GetList?ListType=Mng&DataStatus=UnRun", tok).contains("\"JI_ID\":\"$id\""))
    }

    @Test fun chatOverRestAndSocket() {
        val auth = JSONObject(call("https://messaging.example/api/login", method = "POST", body = "{\"email\":\"ben@evsavik.example\",\"password\":\"00A002\"}"))
        val et = auth.getString("access_token")
        val got = LinkedBlockingQueue<String>()
        val s = IO.socket("https://socket.example", IO.Options().apply { callFactory = http; webSocketFactory = http })
        s.on("connect") { s.emit("subscribe", JSONObject("{\"channel\":\"private-user.4\",\"auth\":{\"headers\":{\"Authorization\":\"Bearer $et\"}}}")) }
        s.on("App\\Events\\MessageCreated") { if (it.size == 2) got.add(it[1].toString()) }
        s.connect()
        try {
            Thread.sleep(1500)
            call("https://messaging.example/api/dialogs/1/messages", et, "POST", "{\"body\":\"over the socket\",\"type\":0}")
            assertTrue(got.poll(10, TimeUnit.SECONDS)!!.contains("over the socket"))
            assertTrue(call("https://messaging.example/api/dialogs/1/messages", et).indexOf("over the socket") < call("https://messaging.example/api/dialogs/1/messages", et).indexOf("月報"))
        } finally { s.close() }
    }
}
