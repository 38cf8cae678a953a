/*
 * Drives the app's account screens from launch and checks what they show and what they leave in
 * the server's tables: e-mail and job-number login, failed chat logins, the first job-number
 * password, forgotten-password reset, registration and an expired session. Each test opens screens
 * with launchApp or login from AppTest and moves between them with follow. It reads outcomes from
 * toasts, dialogs, field texts and rows. mailForm holds the route shared by reset and
 * registration: it fills the e-mail form, sends it, and types the code the server stored for that
 * address into the confirm screen. Two tests set private fields by reflection, the login screen's
 * HTTP client and the token time, to force failures or an expired session.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.view.View
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.Brook._tokenKey
import com.evsavik.apple.evsavik_mis.api.API_BASE_URL
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.senses.account_access.ConfirmActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.ResetHRNOActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.UserProfileActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Account jobs: log in (e-mail, job number), first password, register, reset, report. */
class AccountJobsTest : AppTest() {

    /**
     * Tests use this to check whether a screen cleared a field after refusing it.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<EditText>(id).text.toString()
    /** The field loses focus, as when the user moves to the next one. */
    private fun leave(a: Activity, id: Int) = a.findViewById<View>(id).let { it.onFocusChangeListener.onFocusChange(it, false) }
    /** A showing dialog says the string. */
    private fun dialogSays(id: Int) = waitUntil(what = "a dialog saying ${str(id)}") { ShadowDialog.getShownDialogs().any { it.isShowing && str(id) in texts(it.window!!.decorView) } }
    /**
     * Polls the server's codes table until the address has a row, then returns the CheckCode of
     * the first such row; any later rows for the same address are ignored.
     */
    private fun mailedCode(mail: String): String {
        waitUntil(what = "the mailed code") { rows("codes", "mail", mail).isNotEmpty() }
        return rows("codes", "mail", mail)[0].get("CheckCode").asString
    }
    /** From the login screen's link: fills the e-mail form (ids: e-mail, password, confirmation, check mark, send), sends it, enters the mailed code. */
    private fun mailForm(link: Int, mail: String, password: String, vararg ids: Int): Activity {
        // Waits for the login button to be enabled before touching the screen, as every
        // login-screen test here does.
        val login = launchApp()
        waitUntil(what = "the login form") { login.findViewById<View>(R.id.login_login_btn).isEnabled }
        click(login, link)
        val form = follow(login)
        // Destructuring the vararg needs at least five ids, in the order e-mail, password,
        // confirmation, check mark, send; with fewer, component5 throws.
        val (account, pw, confirmPw, check, send) = ids
        // leave runs the field's focus listener with false, as if the user had moved on. The
        // confirmation field gets no such call.
        type(form, account, mail); leave(form, account)
        type(form, pw, password); leave(form, pw)
        type(form, confirmPw, password)
        // Send is clicked only once the check mark shows, that is, once the form has accepted the
        // e-mail.
        waitUntil(what = "the e-mail check") { form.findViewById<View>(check).visibility == View.VISIBLE }
        click(form, send)
        // The code-sent dialog's confirm button opens the confirm screen, which follow then picks
        // up.
        dialogSays(R.string.code_sent_message)
        clickInDialog(R.id.btn_comfirm)
        val confirm = follow(form)
        // The code can be looked up only after sending; mailedCode waits if the server has not
        // stored it yet.
        type(confirm, R.id.confirm_authcodetext, mailedCode(mail))
        click(confirm, R.id.confirm_sendauth_btn)
        return confirm
    }

    @Test
    fun emailLogin_opensMainScreen_andTheNextLaunchLogsInWithTheSavedAccount() {
        // login returns whichever screen the login screen started, so this class check proves the
        // e-mail login reached MainActivity.
        assertEquals(MainActivity::class.java, login("amy@evsavik.example", "amy123").javaClass)
        // On a second launch the account field already holds the saved e-mail, and the login
        // screen moves on to the main screen without any click.
        val again = launchApp()
        assertEquals("amy@evsavik.example", text(again, R.id.login_account_et))
        assertEquals(MainActivity::class.java, follow(again).javaClass)
    }

    @Test
    fun loginMessages_emptyFields_unknownAccount_wrongPassword() {
        val login = launchApp()
        waitUntil(what = "the login form") { login.findViewById<View>(R.id.login_login_btn).isEnabled }
        // The empty-field message is fixed English text rather than a string resource, so it is
        // compared literally.
        assertEquals("Email and Password can't be empty", toastAfter("empty-field message") { click(login, R.id.login_login_btn) })
        type(login, R.id.login_account_et, "nobody@evsavik.example"); type(login, R.id.login_password_et, "x12345678")
        // The unknown-account refusal clears the account field. The wrong-password refusal below
        // clears only the password field.
        assertEquals(str(R.string.errorNoAccount), toastAfter("unknown-account message") { click(login, R.id.login_login_btn) })
        assertEquals("", text(login, R.id.login_account_et))
        type(login, R.id.login_account_et, "amy@evsavik.example"); type(login, R.id.login_password_et, "wrong")
        assertEquals(str(R.string.errorWrongPW), toastAfter("wrong-password message") { click(login, R.id.login_login_btn) })
        assertEquals("", text(login, R.id.login_password_et))
    }

    /** The chat server can't be reached at each step of its login, then answers the login with an error page:
     *  each ends the spinner with a message, and the user is registered at most once. */
    @Test
    fun chatLogin_unreachableOrAnErrorPage_endsTheSpinnerWithAMessage() {
        val login = launchApp()
        waitUntil(what = "the login form") { login.findViewById<View>(R.id.login_login_btn).isEnabled }
        type(login, R.id.login_account_et, "amy@evsavik.example"); type(login, R.id.login_password_et, "amy123")
        // fails is the path suffix the interceptor breaks. down chooses between throwing an
        // IOException and answering 500. registrations counts POSTs to a path ending in /users on
        // the chat host.
        var fails = ""; var down = true; var registrations = 0
        val chat = API_BASE_URL.toHttpUrl().host
        // Swaps the login screen's private client for a copy of the app's client with an added
        // interceptor. Only requests made through this field reach the interceptor.
        LoginActivity::class.java.getDeclaredField("client").apply { isAccessible = true }.set(login,
            ServerApi.evsavikHttpClient.newBuilder().addInterceptor { c ->
                val url = c.request().url
                // Counting happens before the when, so a POST to /users counts even in the round
                // where it is then failed.
                if (url.host == chat && c.request().method == "POST" && url.encodedPath.endsWith("/users")) registrations++
                when {
                    // Every other request passes through untouched. For example, with fails =
                    // "/me" a request ending in /login proceeds, while one ending in /me fails.
                    url.host != chat || !url.encodedPath.endsWith(fails) -> c.proceed(c.request())
                    down -> throw java.io.IOException("unreachable")
                    else -> okhttp3.Response.Builder().request(c.request()).protocol(okhttp3.Protocol.HTTP_1_1).code(500).message("Server Error")
                        .body("Server Error".toResponseBody()).build()
                }
            }.build())
        // The spinner counts as ended once the window no longer carries FLAG_NOT_TOUCHABLE.
        fun touchable() = login.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0
        // Breaks each step of the chat login in turn. The step is passed as assertEquals' message,
        // so a failure names the round.
        for (step in listOf("/login", "/me", "/users")) {
            fails = step
            assertEquals(step, "Can't login into DB", toastAfter("the failure at $step") { click(login, R.id.login_login_btn) })
            waitUntil(what = "the spinner to end") { touchable() }
        }
        // Last round: the server is reachable, but the login request gets a 500 error page.
        down = false; fails = "/login"
        assertEquals("Can't login into DB", toastAfter("the error page's message") { click(login, R.id.login_login_btn) })
        waitUntil(what = "the spinner to end") { touchable() }
        // Over all four rounds, exactly one POST to /users was seen.
        assertEquals(1, registrations)
    }

    @Test
    fun jobNumberLogin_refusesAnUnknownNumber_andOffersOnlyChatAndMore() {
        val login = launchApp()
        waitUntil(what = "the login form") { login.findViewById<View>(R.id.login_login_btn).isEnabled }
        // login_mode_tv switches the form to job numbers. Z999 has no employee, and the refusal is
        // fixed English text.
        click(login, R.id.login_mode_tv); type(login, R.id.login_account_et, "Z999"); type(login, R.id.login_password_et, "x12345678")
        assertEquals("Account not found", toastAfter("unknown-number message") { click(login, R.id.login_login_btn) })
        val main = login("A001", "amy123", hrno = true)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
        // After a job-number login the bar starts on chat. Selecting the task item leaves chat
        // selected, while the More item can be selected.
        assertEquals(R.id.chat_icon, nav.selectedItemId)
        nav.selectedItemId = R.id.task_icon
        assertEquals(R.id.chat_icon, nav.selectedItemId)
        nav.selectedItemId = R.id.more_icon
        assertEquals(R.id.more_icon, nav.selectedItemId)
    }

    @Test
    fun firstJobNumberLogin_setsAPassword_checksLengthAndConfirmation_thenLogsIn() {
        // This seeded job number's first login opens ResetHRNOActivity rather than the main
        // screen.
        val reset = login("A004", "erin123", hrno = true)
        assertTrue(reset is ResetHRNOActivity)
        // The hints show what each field is: reset_email_account_et_HRNO takes the new password
        // and new_password_et_HRNO its confirmation. Both mask their input.
        for ((id, hint) in listOf(R.id.reset_email_account_et_HRNO to R.string.new_password, R.id.new_password_et_HRNO to R.string.confirm_new_password))
            reset.findViewById<EditText>(id).let { assertEquals(str(hint), it.hint.toString()); assertTrue(it.transformationMethod is PasswordTransformationMethod) }
        assertTrue("8" in str(R.string.PasswordE)) // the rule the screen applies (at least 8 characters)
        // "short" has five characters, below the eight the message names, so the length message is
        // expected.
        type(reset, R.id.reset_email_account_et_HRNO, "short"); type(reset, R.id.new_password_et_HRNO, "short")
        assertEquals(str(R.string.PasswordE), toastAfter("length message") { click(reset, R.id.reset_regist_btn_HRNO) })
        assertEquals("", text(reset, R.id.reset_email_account_et_HRNO))
        // The two entries differ only in their last character, which triggers the mismatch
        // message.
        type(reset, R.id.reset_email_account_et_HRNO, "erinpass9"); type(reset, R.id.new_password_et_HRNO, "erinpass8")
        assertEquals(str(R.string.warning_confirm_password), toastAfter("mismatch message") { click(reset, R.id.reset_regist_btn_HRNO) })
        type(reset, R.id.new_password_et_HRNO, "erinpass9")
        click(reset, R.id.reset_regist_btn_HRNO)
        // The screen finishing marks the save. The employee row must then hold the new password
        // with NeedReset "0", and a fresh launch goes straight to the main screen.
        waitUntil(what = "the new password saved") { reset.isFinishing }
        val erin = rows("employees", "User_Account", "erin")[0]
        assertEquals("erinpass9", erin.get("Password").asString)
        assertEquals("0", erin.get("NeedReset").asString)
        assertEquals(MainActivity::class.java, follow(launchApp()).javaClass)
    }

    @Test
    fun forgottenPassword_isResetByTheMailedCode_andTheUserIsLoggedIn() {
        // The reset form's five ids, passed in the order mailForm destructures them.
        val confirm = mailForm(R.id.login_forgotpwd_tv, "amy@evsavik.example", "amyNew2027", R.id.reset_email_account_et,
            R.id.new_password_et, R.id.new_password_confirm_et, R.id.reset_check_account_imageview, R.id.reset_regist_btn)
        // After the code is accepted, a dialog asks to set the password. Its button ends the reset
        // and logs the user in.
        dialogSays(R.string.set_new_password_message)
        clickInDialog(R.id.btn_setting_password)
        assertEquals(MainActivity::class.java, follow(confirm).javaClass)
        assertEquals("amyNew2027", rows("employees", "User_Account", "amy")[0].get("Password").asString)
    }

    @Test
    fun register_confirmsTheCode_completesTheProfile_andReturnsToLogin() {
        // Registration uses the same route. After the code, the confirm screen opens
        // UserProfileActivity instead of showing a dialog.
        val confirm = mailForm(R.id.login_register_tv, "dave@aibi.example", "dave2027x", R.id.signup_email_account_et,
            R.id.signup_password_et, R.id.signup_confirm_password_et, R.id.check_account_imageview, R.id.signup_regist_btn)
        val profile = follow(confirm)
        assertTrue(profile is UserProfileActivity)
        type(profile, R.id.userprofile_englishname_et, "David Lee"); type(profile, R.id.userprofile_ext_et, "299")
        // Picking Gallery opens a picker screen, whose result returnResult hands back to the
        // profile.
        popupPick(profile, R.id.userprofile_add_photo_btn, "Gallery")
        returnResult(profile, follow(profile))
        click(profile, R.id.userprofile_finish_btn)
        assertEquals(LoginActivity::class.java, follow(profile).javaClass)
        val dave = rows("employees", "User_Account", "dave")[0]
        // The photo is fetched from EmpImg under the User_HRNO the server gave the new employee.
        val photo = OkHttpClient().newCall(Request.Builder().url("https://mis.example/EmpImg/${dave.get("User_HRNO").asString}.jpg").build()).execute().body!!.bytes()
        assertEquals("PNG", String(photo, 1, 3)) // the picked picture (a PNG), not the server's own
        assertEquals("dave2027x", dave.get("Password").asString)
        assertEquals("David Lee" to "299", dave.get("user_ename").asString to dave.get("user_ext").asString)
        // Registration also leaves a row for the e-mail in the ericUsers table.
        assertTrue(rows("ericUsers", "email", "dave@aibi.example").isNotEmpty())
    }

    @Test
    fun launch_picksLanguageAndPortrait_andAnExpiredSessionRestartsTheApp() {
        val login = launchApp()
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, login.requestedOrientation)
        assertEquals("en", com.evsavik.apple.evsavik_mis.senses.BasicActivity.dLocale!!.language)
        // A static field, hence the null receiver. Dating it a day back makes the next screen
        // treat the session as expired.
        val time = MainActivity::class.java.getDeclaredField("evsavikTokenTime").apply { isAccessible = true }
        time.set(null, java.util.Calendar.getInstance().apply { add(java.util.Calendar.DATE, -1) })
        // The security manager turns System.exit into a SecurityException, so the restart can be
        // observed without ending the JVM. All other permission checks pass.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit")
            override fun checkPermission(perm: java.security.Permission) {}
        })
        // finally removes the manager and puts the token time back to now, so the rest of this
        // test and later tests see a live session.
        val exit = try { runCatching { start(android.content.Intent(login, com.evsavik.apple.evsavik_mis.senses.notice.OtherNoticeActivity::class.java)) }.exceptionOrNull() }
            finally { System.setSecurityManager(null); time.set(null, java.util.Calendar.getInstance()) }
        // The exit may arrive wrapped, so the whole cause chain is searched.
        assertTrue(generateSequence(exit) { it.cause }.any { it is SecurityException })
        // Before exiting, the app scheduled an alarm whose pending intent starts LoginActivity.
        val alarm = shadowOf(login.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(LoginActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        _tokenKey = "" // the server refuses the request: the session-expired alert, its OK readable on its background
        _apiClass.get("https://mis.example/api/Notification/GetNotifyList_Other", {}, null)
        waitUntil(what = "the session alert") { alertText() == str(R.string.ValidationError) }
        val ok = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        // Samples a pixel 4 px in from the left at mid height as the button's background. It is
        // composited over white in case it is translucent, then its contrast with the text colour
        // must exceed 3.
        val back = Bitmap.createBitmap(ok.width, ok.height, Bitmap.Config.ARGB_8888).also { ok.draw(Canvas(it)) }.getPixel(4, ok.height / 2)
        assertTrue(ColorUtils.calculateContrast(ok.currentTextColor, ColorUtils.compositeColors(back, Color.WHITE)) > 3)
        // tick runs the posted work. The OK click must then start LoginActivity.
        ok.performClick(); tick()
        assertEquals(LoginActivity::class.java.name, next(login).component!!.className)
    }
}
