package com.evsavik.apple.evsavik_mis

import android.app.Activity
import com.evsavik.apple.evsavik_mis.senses.event.ChooseManagerActivity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowPopupMenu
import okhttp3.FormBody
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream

/**
 * Base of the tests that run the app as a user does: the stand-in server (stubs/server) runs in its own
 * JVM, started once for the whole run and reset to its data file before each test; activities are
 * launched from intents and followed from screen to screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {

    @Before
    fun resetServer() {
        startServerOnce()
        OkHttpClient().newCall(Request.Builder().url("https://mis.example/__stub/reset").post("".toRequestBody()).build())
            .execute().close()
    }

    /** Launches the app as the launcher does: the package's launch intent. */
    fun launchApp(): Activity {
        val context = RuntimeEnvironment.getApplication()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    private val controllers = mutableListOf<org.robolectric.android.controller.ActivityController<Activity>>()

    /** Closes the screens a test left open (as a user leaving does), so what they clear on destroy doesn't reach the next test. */
    @org.junit.After
    fun closeScreens() = controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).also { controllers += it }.setup().get()

    /** Waits until the activity starts another one, and starts that one; as Android does, [from] pauses first and stops once it is hidden. */
    fun follow(from: Activity, timeoutMs: Long = 20000): Activity {
        var next: Intent? = null
        waitUntil(timeoutMs, "an activity started from ${from.javaClass.simpleName}") {
            next = shadowOf(from).nextStartedActivity; next != null
        }
        val parent = controllers.firstOrNull { it.get() === from && from !in stopped }?.pause()
        return start(next!!).also { parent?.stop(); if (parent != null) stopped += from }
    }

    private val stopped = mutableSetOf<Activity>()

    /** Brings a screen stopped by [follow] back to the front (restart, start, then [before], then resume). */
    fun resumeScreen(a: Activity, before: () -> Unit = {}) {
        val c = controllers.first { it.get() === a }
        if (stopped.remove(a)) c.restart().start()
        before()
        c.resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The system builds [a] again, as on a rotation: it saves its state, destroys it, and makes and restores a new one. */
    fun recreate(a: Activity): Activity = controllers.first { it.get() === a }.recreate().get()

    /** Runs the main looper while background work (network, threads) goes on, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 20000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts(currentRoot())}")
            Thread.sleep(30)
        }
    }

    private var lastActivity: Activity? = null

    fun currentRoot(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?: lastActivity?.window?.decorView

    fun type(activity: Activity, id: Int, text: String) {
        lastActivity = activity
        activity.findViewById<EditText>(id).setText(text)
    }

    fun click(activity: Activity, id: Int) {
        lastActivity = activity
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The visible texts under a view, in layout order. */
    fun texts(root: View?): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        root?.let { walk(it) }
        return out
    }

    fun screenTexts(activity: Activity) = texts(activity.window.decorView).also { lastActivity = activity }

    /** The message of the alert dialog showing now, if any. */
    fun alertText(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Saves what the activity shows as a PNG under target/screenshots. */
    fun screenshot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        val width = if (view.width > 0) view.width else 720
        val height = if (view.height > 0) view.height else 1280
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("app.outDir", "target"), "screenshots/$name.png")
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Logs in through the login screen (e-mail, or job number with hrno) and returns the main screen. */
    fun login(account: String = "amy@evsavik.example", password: String = "amy123", hrno: Boolean = false): Activity {
        val login = launchApp()
        waitUntil(what = "the login form") { login.findViewById<View>(R.id.login_login_btn).isEnabled }
        if (hrno) click(login, R.id.login_mode_tv)
        type(login, R.id.login_account_et, account)
        type(login, R.id.login_password_et, password)
        click(login, R.id.login_login_btn)
        return follow(login)
    }

    /** The stand-in server's tables now (GET /__stub/data). */
    fun serverData(): com.google.gson.JsonObject = OkHttpClient().newCall(Request.Builder().url("https://mis.example/__stub/data").build())
        .execute().use { com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject }

    /** The rows of a server table whose field has the value. */
    fun rows(table: String, field: String, value: String) = table(table).filter { it.get(field)?.asString == value }

    /** Hands the result of [child], which [parent] started for a result, back to [parent]. */
    fun returnResult(parent: Activity, child: Activity) = resumeScreen(parent) {
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** The stand-in server's rows of one table. */
    fun table(name: String) = serverData().getAsJsonArray(name).map { it.asJsonObject }

    /** The user leaves [a] for a screen it opened and comes back: [a] pauses, stops, restarts and resumes as Android does. */
    fun comeBack(a: Activity) { leave(a); resumeScreen(a) }

    private fun leave(a: Activity) { if (a !in stopped) controllers.first { it.get() === a }.pause().stop().also { stopped += a } }

    /** Waits until [from] starts [main] again, checks that its launch mode brings the running one forward, and hands it that intent as Android does. */
    fun backTo(main: Activity, from: Activity): Activity {
        org.junit.Assert.assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, main.packageManager.getActivityInfo(main.componentName, 0).launchMode)
        var next: Intent? = null
        waitUntil(what = "${main.javaClass.simpleName} started from ${from.javaClass.simpleName}") { next = shadowOf(from).nextStartedActivity; next != null }
        leave(main)
        resumeScreen(main) { controllers.first { it.get() === main }.newIntent(next) }
        return main
    }

    /** Opens the popup menu of a view (once it has items) and picks the item with that title. */
    fun popupPick(activity: Activity, view: Int, title: String) {
        waitUntil(what = "the popup of $title") {
            click(activity, view)
            val menu = ShadowPopupMenu.getLatestPopupMenu()?.menu
            menu != null && (0 until menu.size()).any { menu.getItem(it).title == title }
        }
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks a department in the employee picker once both of its department lists have come (it downloads them side by side). */
    fun pickDepartment(chooser: Activity, name: String) {
        waitUntil(what = "the level-2 departments") { (chooser as ChooseManagerActivity).departmentMap_2.isNotEmpty() }
        popupPick(chooser, R.id.tv_department, name)
    }

    /** Logs in to the Eric API as another seeded user and calls it (POST when a body is given). */
    fun eric(email: String, password: String, path: String, body: FormBody? = null): String {
        val http = OkHttpClient()
        val login = http.newCall(Request.Builder().url("https://messaging.example/api/login")
            .post(FormBody.Builder().add("email", email).add("password", password).build()).build()).execute().body!!.string()
        val token = JsonParser.parseString(login).asJsonObject.get("access_token").asString
        val req = Request.Builder().url("https://messaging.example/api/$path").header("Authorization", "Bearer $token")
        return http.newCall((if (body != null) req.post(body) else req).build()).execute().body!!.string()
    }

    /** The row of a list that shows the text. */
    fun row(list: ViewGroup, text: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }

    /** What other screens (add project, add work, booking, signing) leave on the server, as the logged-in user. */
    fun post(q: String) = OkHttpClient().newCall(Request.Builder().url("https://mis.example/api/$q")
        .header("Authorization", "Bearer ${com.evsavik.apple.evsavik_mis.Brook._tokenKey}").post("".toRequestBody()).build()).execute().body!!.string().trim('"')

    /** Whether the view's text stands out from its background: of what it shows, some pixel has a contrast ratio of 3 or more to the commonest colour. */
    fun reads(v: View): Boolean {
        val px = shot(v).let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } }
        val bg = px.groupBy { it }.maxByOrNull { it.value.size }!!.key
        fun l(c: Int) = android.graphics.Color.luminance(c) + 0.05f
        return px.any { maxOf(l(it), l(bg)) / minOf(l(it), l(bg)) >= 3 }
    }

    /** What the view shows on its screen (drawn over white): its part of the whole window's picture. */
    fun shot(v: View): Bitmap {
        val root = v.rootView
        val all = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { Canvas(it).apply { drawColor(android.graphics.Color.WHITE); root.draw(this) } }
        val at = IntArray(2).also { v.getLocationInWindow(it) }.map { it.coerceAtLeast(0) }
        return Bitmap.createBitmap(all, at[0], at[1], minOf(v.width, root.width - at[0]), minOf(v.height, root.height - at[1]))
    }

    /** Picks the spinner's item that reads [text], as a user does. */
    fun pick(s: android.widget.Spinner, text: String) = s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it).toString() == text })

    /** Waits until no list load (ApiClass runs them with doAsync) is in flight and their results are shown:
     *  a list's first loads may come in twice, and one landing after a filter change would show the old filter's rows. */
    fun settled() {
        val pool = Class.forName("org.jetbrains.anko.AnkoKt").getDeclaredField("ankoExecutor").apply { isAccessible = true }.get(null) as java.util.concurrent.ThreadPoolExecutor
        var quiet = 0
        waitUntil(what = "the loads in flight") { if (pool.activeCount == 0) quiet++ else quiet = 0; quiet > 3 }
    }

    /** The latest toast's text. */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    companion object {
        /**
         * Starts the stand-in server once per JVM, on the addresses this JVM's hosts file gives its host names,
         * and stops it when the JVM ends.
         */
        fun startServerOnce() {
            if (System.getProperty("stub.server.started") != null) return
            val run = System.getProperty("stub.server.dir") + "/run.sh"
            val hosts = File(System.getProperty("jdk.net.hosts.file")).readLines()
            fun address(name: String) = hosts.first { it.split(" ").drop(1).contains(name) }.substringBefore(" ")
            val process = ProcessBuilder("bash", run, "start").inheritIO()
            process.environment()["STUB_JAVA_OPTS"] = "-Dstub.web=${address("mis.example")} " +
                "-Dstub.socket=${address("socket.example")} -Dstub.plain=${address("stub-fixed.example")}"
            check(process.start().waitFor() == 0) { "stub server did not start" }
            System.setProperty("stub.server.started", "true")
            Runtime.getRuntime().addShutdownHook(Thread { ProcessBuilder("bash", run, "stop").start().waitFor() })
        }
    }

    /** Logs in through the login screen and shows the More tab of the main screen. */
    fun moreTab(account: String = "amy@evsavik.example", password: String = "amy123"): Activity {
        val main = login(account, password)
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation_bar)
            .selectedItemId = R.id.more_icon
        waitUntil(what = "the More tab") { main.findViewById<View>(R.id.push_btn)?.isShown == true }
        return main
    }

    /** Waits for a view of the activity showing the text, then clicks it (or the clickable row holding it). */
    fun clickText(activity: Activity, text: String, within: Int? = null) {
        var v: View? = null
        waitUntil(what = "\"$text\"") { tick(); v = find(within?.let { activity.findViewById(it) } ?: activity.window.decorView, text); v != null }
        while (v != null && !v!!.hasOnClickListeners() && !v!!.isClickable) v = v!!.parent as? View
        lastActivity = activity
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Lets the main looper's clock run on (for delayed posts). */
    fun tick(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** A table of the stand-in server's state. */
    fun serverTable(name: String): List<Map<String, String>> = com.google.gson.Gson().fromJson(serverData().getAsJsonArray(name),
        object : com.google.gson.reflect.TypeToken<List<Map<String, String>>>() {}.type)

    /** The text of the toast that [action] shows. */
    fun toastAfter(what: String, action: () -> Unit): String? {
        ShadowToast.reset(); action()
        waitUntil(what = what) { toast() != null }
        return toast()
    }

    /** The intent the activity started last (taken off its queue). */
    fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity

    /** The view [id] of the newest showing dialog that has it: the one the click opened, not a loading or other screen's dialog. */
    fun <T : View> dialogView(id: Int): T {
        var v: T? = null
        waitUntil(what = "a dialog with view $id") { v = ShadowDialog.getShownDialogs().reversed().filter { it.isShowing }.firstNotNullOfOrNull { it.findViewById<T>(id) }; v != null }
        return v!!
    }

    fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Clicks a view of the latest dialog, once it has the view. */
    fun clickInDialog(id: Int) {
        waitUntil(what = "a dialog with its button") { ShadowDialog.getLatestDialog()?.findViewById<View>(id) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    /** Opens an add screen through the main screen's add-content hub. */
    fun addScreen(main: Activity, button: Int): Activity {
        shadowOf(main).clickMenuItem(R.id.add_content)
        val hub = follow(main)
        click(hub, button)
        return follow(hub)
    }
}
