/*
 * Covers account jobs outside the usual login: the confirm-code screen's errors and its problem
 * report, the update check against versions posted to the server's config, and the switch to test
 * servers by password. The update tests change process-wide state: Build.BRAND, _versionUpdate,
 * the _HTLoading field of _apiClass and live Timer threads. They put it back in finally blocks so
 * later tests in the same process see the values they had before. Every wait polls with waitUntil,
 * because dialogs, downloads and timers run apart from the test's own steps.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.view.View
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.Brook._versionUpdate
import com.evsavik.apple.evsavik_mis.api.ApiClass
import com.superlht.htloading.view.HTLoading
import com.evsavik.apple.evsavik_mis.api.API_BASE_URL
import com.evsavik.apple.evsavik_mis.api.HttpAPiServer
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.ConfirmActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

/** Account jobs: update the app, report a problem from the code screen, the test servers. */
class UpdateAndReportJobsTest : AppTest() {


    @Test
    fun confirmScreen_refusesAnEmptyOrWrongCode_andReportsAProblem() {
        // The screen is started directly with the account, the password and the new password as
        // extras, so no login comes before it.
        val confirm = start(android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ConfirmActivity::class.java)
            .putExtra("EMAIL_ACCOUNT", "amy@evsavik.example").putExtra("PASSWORD", "amy123").putExtra("NEW_PASSWORD", "amy123"))
        assertEquals("Auth Code Can't Be Empty", toastAfter("empty-code message") { click(confirm, R.id.confirm_sendauth_btn) })
        // The server does not accept this code, so the register-failure message is expected.
        type(confirm, R.id.confirm_authcodetext, "000000")
        assertEquals("Register failed, please check your auth code again", toastAfter("wrong-code message") { click(confirm, R.id.confirm_sendauth_btn) })
        click(confirm, R.id.confirm_report_tv)
        val report = follow(confirm)
        type(report, R.id.reportus_content_et, "No code arrives")
        shadowOf(report).clickMenuItem(R.id.send_message)
        // Confirming the dialog sends the report and leads back to the login screen.
        clickInDialog(R.id.btn_comfirm)
        assertEquals(LoginActivity::class.java, follow(report).javaClass)
        // Only the end of the stored context is checked, so text the app puts before the typed
        // words doesn't break the check.
        assertTrue(rows("contacts", "mail", "amy@evsavik.example")[0].get("context").asString.endsWith("No code arrives"))
    }

    @Test
    fun newerVersion_showsTheUpdateDialog_andDownloadsTheApkWithItsProgress() {
        // Posting to the config endpoint sets the versions the app reads, and 1.7.0 is above the
        // app's 1.6.5, so an update is asked.
        OkHttpClient().newCall(Request.Builder().url("https://mis.example/__stub/config")
            .post("{\"StoreVersion\":\"1.7.0\",\"Android_Version\":\"1.7.0\"}".toRequestBody()).build()).execute().close()
        // message() reads the latest dialog only while it is showing, so a dismissed dialog gives
        // null.
        fun message() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()
        // Timer threads are listed before and after, so only the timers the test started are
        // waited for or stopped.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        // The brand, the running timers, the update flag and the loading view are saved here and
        // put back in finally.
        val brand = android.os.Build.BRAND; val timers = timers(); val update = _versionUpdate
        val loading = ApiClass::class.java.getDeclaredField("_HTLoading").apply { isAccessible = true }; val shown = loading.get(_apiClass)
        var download: ShadowDownloadManager.ShadowRequest? = null
        try {
            val login = launchApp()
            // With the device's own brand the dialog is the store-page one; after it is dismissed,
            // the brand becomes huawei so the next check leads to the download.
            waitUntil(what = "the update dialog (store page)") { message() == str(R.string.update_version) }
            ShadowDialog.getLatestDialog().dismiss()
            ReflectionHelpers.setStaticField(android.os.Build::class.java, "BRAND", "huawei")
            click(login, R.id.login_login_btn)
            waitUntil(what = "the update dialog (download)") { message() == str(R.string.update_version) }
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            val downloads = shadowOf(login.getSystemService(android.app.DownloadManager::class.java))
            waitUntil(what = "the download") { downloads.requestCount == 1 }
            // The request id isn't known, so ids 0 to 3 are tried and the first request found is
            // taken.
            download = shadowOf((0L..3L).firstNotNullOf { downloads.getRequest(it) })
            assertEquals("https://mis.example/files/app-release.apk", download.uri.toString())
            download.totalSize = -1; download.bytesSoFar = 512000 // the size is not known yet
            val unknown = System.currentTimeMillis()
            // A wait of 2.1 seconds covers two ticks, and with totalSize -1 the text must still
            // read 0%.
            waitUntil(what = "two ticks of the progress timer") { System.currentTimeMillis() > unknown + 2100 }
            assertEquals("Loading 0%", _apiClass._HTLoading.loadingText)
            // 512000 of 2048000 bytes is 25%, the text expected next.
            download.totalSize = 2048000
            waitUntil(what = "the progress") { _apiClass._HTLoading.loadingText == "Loading 25%" }
            // the download ends without its row (taken off the downloads list): the progress timer and its dialog end
            login.getSystemService(android.app.DownloadManager::class.java).remove(download.id)
            login.sendBroadcast(android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            waitUntil(what = "the progress timer to end") { (timers() - timers).isEmpty() }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            (timers() - timers).forEach { it.stop() } // a progress timer the test left running; no later test is to see its dialog
            waitUntil(what = "the progress timer to end") { (timers() - timers).isEmpty() }
            (loading.get(_apiClass) as HTLoading?)?.dismiss(); loading.set(_apiClass, shown)
            ReflectionHelpers.setStaticField(android.os.Build::class.java, "BRAND", brand); _versionUpdate = update
        }
    }

    @Test
    fun aServerVersionLowerInALaterPartOnly_asksForNoUpdate() {
        // 1.5.9 has a higher last part than 1.6.5 but a lower middle one, so a compare that stops
        // at the first differing part asks for no update.
        OkHttpClient().newCall(Request.Builder().url("https://mis.example/__stub/config")
            .post("{\"StoreVersion\":\"1.5.9\",\"Android_Version\":\"1.5.9\"}".toRequestBody()).build()).execute().close()
        val brand = android.os.Build.BRAND
        try {
            ReflectionHelpers.setStaticField(android.os.Build::class.java, "BRAND", "huawei")
            assertEquals(MainActivity::class.java, login().javaClass) // 1.6.5 is newer than 1.5.9: no update asked, the login goes on
            ReflectionHelpers.setStaticField(android.os.Build::class.java, "BRAND", brand)
            val login = launchApp() as LoginActivity // the store page's version, checked on other phones
            settled()
            assertFalse(_versionUpdate)
            val answers = java.util.Collections.synchronizedList(mutableListOf<Boolean>())
            // The callback collects every answer; the list is synchronized because the answer may
            // arrive on another thread.
            login.checkVersion { answers += it }
            waitUntil(what = "the store page's answer") { answers.isNotEmpty() }
            settled()
            assertEquals(listOf(false), answers) // one answer for the whole version
            // No update dialog may be showing after the answer.
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<android.widget.TextView>(android.R.id.message)?.text == str(R.string.update_version) })
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build::class.java, "BRAND", brand); _versionUpdate = false
        }
    }

    /** In a sandbox of its own (other graphics mode): the app picks its servers once, at their first use. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    fun aPasswordEndingInTest_logsInThroughTheTestServers() {
        try {
            assertEquals(MainActivity::class.java, login("amy@evsavik.example", "amy123.test").javaClass)
            assertEquals("https://mis.example:8024", YAMANIAPI)
            assertEquals("https://api-host-a.example:8024/api/", HttpAPiServer.Evsavik.rootUrl)
            assertEquals("https://messaging-test.example/api", API_BASE_URL)
        } finally { HttpApiGun.IS_FORMAL_API = true }
    }
}
