/*
 * Robolectric tests walk the jobs of the More tab for a logged-in user. Each opens its screen from
 * a card of moreTab() and checks both what the screen shows and what reaches the server's tables.
 * The private helpers all poll: waitText and lacks wait on screen texts, shows also needs a
 * visible view with width, and pickPopup and nextIntent wait for a popup or a started intent
 * before acting. records runs a filter only once no next-page load is pending. Tests that set
 * shared static fields, such as the app locale or the approval keyword, put them back in finally
 * blocks.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.xwray.groupie.GroupAdapter
import com.evsavik.apple.evsavik_mis.model.NullItem
import com.evsavik.apple.evsavik_mis.model.view_holder.approved.GroupieApprovedItem
import com.evsavik.apple.evsavik_mis.senses.more.approval.ApprovalRecordActivity
import com.evsavik.apple.evsavik_mis.senses.more.ceo_mail.CeoAnonymousDialogListActivity
import okhttp3.FormBody
import com.evsavik.apple.evsavik_mis.extension.KPI_DEPT_NUMBER
import com.evsavik.apple.evsavik_mis.extension.KPI_SUMMARY
import com.evsavik.apple.evsavik_mis.extension.KPI_YEAR
import com.evsavik.apple.evsavik_mis.extension.USERS_KPI
import com.evsavik.apple.evsavik_mis.extension.USERS_KPI_NO
import com.evsavik.apple.evsavik_mis.extension.USERS_KPI_SCORES
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.senses.more.department_kpi.DeptEmployeeDetailActivity
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.senses.more.VersionActivity
import com.evsavik.apple.evsavik_mis.senses.more.user_profile.ModifyPasswordActivity
import com.evsavik.apple.evsavik_mis.senses.more.user_profile.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import java.util.Locale

/** The jobs of the More tab, each from the More tab of a logged-in user (a tall screen shows whole lists). */
@Config(qualifiers = "w360dp-h1600dp")
class MoreJobsTest : AppTest() {

    /**
     * Clicks a card of the given screen and returns the activity that the click starts.
     */
    private fun open(main: Activity, card: Int): Activity { click(main, card); return follow(main) }

    /**
     * Reads the test user's employee row from the server table on every call, so each call sees
     * updates made since the last one.
     */
    private fun amy() = serverTable("employees").first { it["User_Account"] == "amy" }

    /**
     * Waits until all the given texts are on screen at the same time, calling tick() before each
     * poll so pending work can run.
     */
    private fun waitText(a: Activity, vararg texts: String) =
        waitUntil(what = texts.joinToString()) { tick(); screenTexts(a).containsAll(texts.toList()) }

    /**
     * Passes once no screen text equals any of the given texts. A screen text that only contains
     * one of them does not block it.
     */
    private fun lacks(a: Activity, vararg texts: String) =
        waitUntil(what = "no " + texts.joinToString()) { tick(); screenTexts(a).none { it in texts } }

    /**
     * Polls the latest popup until it holds an item with exactly this title. It then calls the
     * popup's click listener with that item, as a tap would, and ticks so the reaction can run.
     */
    private fun pickPopup(title: String) {
        var popup: android.widget.PopupMenu? = null
        waitUntil(what = "a menu with $title") { tick(); popup = ShadowPopupMenu.getLatestPopupMenu()
            // The comparison with true makes a missing popup or menu count as not yet shown.
            popup?.menu?.let { m -> (0 until m.size()).any { m.getItem(it).title == title } } == true }
        val m = popup!!.menu
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick((0 until m.size()).map { m.getItem(it) }.first { it.title == title })
        tick()
    }

    /** Waits until each text shows in a view of the list with room to draw it (a row squeezed to no width shows nothing). */
    private fun shows(list: View, vararg texts: String) =
        waitUntil(what = "shown: " + texts.joinToString()) { tick(); texts.all { wide(list, it) } }

    /**
     * Searches the view tree depth first. A visible TextView matches when its whole text equals t
     * and its width is above 0, and a visible group matches when any child matches. A hidden
     * parent therefore hides its whole subtree, and a text view squeezed to width 0 never matches.
     */
    private fun wide(v: View, t: String): Boolean = v.visibility == View.VISIBLE && (v is android.widget.TextView && v.text.toString() == t &&
        v.width > 0 || v is android.view.ViewGroup && (0 until v.childCount).any { wide(v.getChildAt(it), t) })

    /**
     * Returns the data of the next started intent only when that intent is a VIEW action. It
     * returns null when the intent has another action or nothing was started.
     */
    private fun viewed(a: Activity): String? = shadowOf(a).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun d1_profileShowsMe_editsEnglishAndChatName_andPhoto() {
        val profile = open(moreTab(), R.id.profile_modify_profile_button)
        assertTrue(profile is UserProfileActivity)
        waitText(profile, "amy@evsavik.example", "王小美", "王小美", "EVSAVIK DYNASTY CO.,LTD", "開發課")
        val name = profile.findViewById<EditText>(R.id.profile_engilsh_name)
        assertEquals("Amy Wang", name.text.toString())
        name.setText("Amy W. Wang")
        name.onEditorAction(name.imeOptions and EditorInfo.IME_MASK_ACTION) // the keyboard's action key
        comeBack(profile) // the user leaves the screen at once and comes back
        // The server must get the new English name even though the user left the screen right
        // after the keyboard action.
        waitUntil(what = "the new English name on the server") { amy()["user_ename"] == "Amy W. Wang" }

        click(profile, R.id.profile_chatroom_name)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 of the chat-name menu must offer the English name just saved.
        assertEquals("Amy W. Wang", popup.menu.getItem(1).title)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        // Picking the English name must raise the success toast and change the name in the
        // ericUsers row with id 3.
        waitUntil(what = "Update Succeed") { ShadowToast.getTextOfLatestToast() == "Update Succeed" }
        assertEquals("Amy W. Wang", serverTable("ericUsers").first { it["id"] == "3" }["name"])

        // The photo confirm button must stay hidden until a photo is picked.
        assertFalse("no photo editor before a photo is picked", profile.findViewById<View>(R.id.com_btn).isShown)
        click(profile, R.id.change_avatar_btn)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.avatar_gallery))
        // Builds the picker activity that the profile asked for and passes its result code and
        // intent back through receiveResult, as the system would return a gallery pick.
        val pick = shadowOf(profile).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(Class.forName(pick.intent.component!!.className) as Class<Activity>, pick.intent).setup().get()
        shadowOf(profile).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitUntil(what = "the photo editor") { profile.findViewById<View>(R.id.com_btn).isShown }
        // Reads the served photo before the upload, so the wait below passes only once the served
        // bytes change.
        val before = photo()
        click(profile, R.id.com_btn)
        waitUntil(what = "the uploaded photo") { !photo().contentEquals(before) }
    }

    /**
     * Downloads the served avatar bytes with a new OkHttp call on each use.
     */
    private fun photo() = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("https://mis.example/EmpImg/A001.jpg").build())
        .execute().use { it.body!!.bytes() }

    @Test
    fun d2_logOutReturnsToLoginWithoutAutoLogin() {
        val profile = open(moreTab(), R.id.profile_modify_profile_button)
        click(profile, R.id.logout_btn)
        val login = follow(profile)
        assertTrue(login is LoginActivity)
        // Logging out must finish the profile screen and start the login screen.
        assertTrue(profile.isFinishing)
        waitUntil(what = "the login form") { login.findViewById<View>(R.id.login_login_btn).isEnabled }
        // The stored password must be emptied. The login screen must start nothing further, which
        // shows it did not log in on its own.
        assertEquals("", UserDataManager(login).readUserPassword("password"))
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    private fun passwordScreen(): Activity {
        val profile = open(moreTab(), R.id.profile_modify_profile_button)
        clickText(profile, "Change password")
        return follow(profile).also { assertTrue(it is ModifyPasswordActivity) }
    }

    private fun fill(a: Activity, current: String, new: String, confirm: String): Boolean {
        type(a, R.id.current_ps_et, current)
        // Calls the current-password field's focus-loss listener directly, as leaving that field
        // would, before the other two fields are typed.
        a.findViewById<View>(R.id.current_ps_et).let { it.onFocusChangeListener.onFocusChange(it, false) }
        type(a, R.id.new_ps_et, new)
        type(a, R.id.confirm_ps_et, confirm)
        // Runs the main looper's pending tasks, so the enabled state reflects all three typed
        // fields.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Returns whether the confirm action is enabled, which is the screen's verdict on the
        // three inputs.
        return a.findViewById<View>(R.id.task_complete).isEnabled
    }

    @Test
    fun d3_changePassword() {
        val pw = passwordScreen()
        // Each password field must carry a hint and mask what is typed into it.
        for (id in listOf(R.id.current_ps_et, R.id.new_ps_et, R.id.confirm_ps_et)) pw.findViewById<EditText>(id)
            .let { assertTrue(!it.hint.isNullOrEmpty() && it.transformationMethod is android.text.method.PasswordTransformationMethod) }
        assertTrue(fill(pw, "amy123", "newpass99", "newpass99"))
        shadowOf(pw).clickMenuItem(R.id.task_complete)
        waitUntil(what = "the screen to close") { pw.isFinishing }
        assertEquals("The new password is set.", ShadowToast.getTextOfLatestToast())
        // The new password must reach both the server's employee row and the locally stored
        // password.
        assertEquals("newpass99", amy()["Password"])
        assertEquals("newpass99", UserDataManager(pw).readUserPassword("password"))
    }

    @Test
    fun d3_passwordChecks_keepConfirmDisabled_andServerErrorIsShown() {
        val pw = passwordScreen()
        // Each case breaks a single rule while the others hold, so a false result points at that
        // rule. The cases are a wrong current password, a five-letter new password, a space inside
        // it, and a confirmation that differs in its last digit.
        assertFalse("wrong current password", fill(pw, "amy999", "newpass99", "newpass99"))
        assertFalse("too short", fill(pw, "amy123", "short", "short"))
        assertFalse("space inside", fill(pw, "amy123", "new pass99", "new pass99"))
        assertFalse("confirm differs", fill(pw, "amy123", "newpass99", "newpass98"))
        assertTrue(fill(pw, "amy123", "newpass99", "newpass99"))
        // the server still checks the old password
        LoginActivity.currentPassword = "amy999"
        // The client check passes with the changed current password. The server's refusal must
        // then show as a toast, keep the screen open and leave the server's password unchanged.
        assertTrue(fill(pw, "amy999", "newpass99", "newpass99"))
        shadowOf(pw).clickMenuItem(R.id.task_complete)
        waitUntil(what = "the server's answer") { ShadowToast.getTextOfLatestToast() == "Wrong password" }
        assertFalse(pw.isFinishing)
        assertEquals("amy123", amy()["Password"])
    }

    @Test
    fun d13_versionAndLanguageSwitch() {
        // switchLanguage changes the default locale and BasicActivity.dLocale. The finally block
        // puts both back, even when an assertion fails.
        try {
            var about = open(moreTab(), R.id.about_btn)
            assertTrue(about is VersionActivity)
            waitText(about, "About", "1.6.5", "English")
            about = switchLanguage(about, 0)
            waitText(about, "關於", "中文")
            // Inflates layouts and menus from the switched activity's context, so their strings
            // must come from the Chinese resources.
            val more = android.view.LayoutInflater.from(about).inflate(R.layout.fragment_more, null)
            assertEquals(listOf("部門工作", "部門KPI", "推播設定"), listOf(R.id.department_btn_btn, R.id.kpi_btn_btn, R.id.push_btn_btn)
                .map { more.findViewById<android.widget.TextView>(it).text.toString() })
            assertEquals("新增", androidx.appcompat.widget.PopupMenu(about, View(about)).apply { inflate(R.menu.plus_menu) }.menu.findItem(R.id.add_content).title)
            assertEquals("複製", androidx.appcompat.widget.PopupMenu(about, View(about)).apply { inflate(R.menu.chat_message_handle) }.menu.findItem(R.id.copy_message).title)
            assertEquals("傳送", android.view.LayoutInflater.from(about).inflate(R.layout.activity_chat_detail, null).findViewById<android.widget.TextView>(R.id.send_msg_btn).text.toString())
            // Switches back to English so the stored language ends as it began.
            switchLanguage(about, 1)
        } finally {
            Locale.setDefault(Locale.US); BasicActivity.dLocale = null
        }
    }

    /** Picks a language in the dialog; the app restarts from the login screen; opens the version screen again. */
    private fun switchLanguage(about: Activity, index: Int): Activity {
        click(about, R.id.language_btn)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Selects the list entry at index and confirms with the positive button, as taps would.
        dialog.listView.performItemClick(null, index, 0)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Advances the main looper by 600 ms so that delayed work after the switch can run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        // the restarted login screen may have logged in again meanwhile and started the main screen after it
        val restart = generateSequence { shadowOf(about).nextStartedActivity }.first { it.hasExtra("Restart") }
        assertEquals("True", restart.getStringExtra("Restart"))
        start(restart)
        // The picked index decides the stored language: 0 stores zh, and any other index stores
        // en.
        assertEquals(if (index == 0) "zh" else "en", UserDataManager(about).readUserLanguage("Language"))
        return start(Intent(about, VersionActivity::class.java))
    }

    @Test
    fun d14_pushSettings() {
        val push = open(moreTab(), R.id.push_btn)
        // Waits for any text to show before checking the title by its resource string.
        waitUntil(what = "the push settings title") { screenTexts(push).isNotEmpty() }
        assertTrue(screenTexts(push).contains(push.getString(R.string.push_notification)))
        waitText(push, "Push notifications are on.")
        clickText(push, "Turn on or off in notification settings")
        val settings = next(push)
        // The link must open the notification settings page of this app's own package.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS to push.packageName,
            settings.action to settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE))
        // Notifications are turned off in the shadow manager. After coming back, the status text
        // must read off, so the screen must read the setting again on return.
        shadowOf(push.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        comeBack(push)
        waitText(push, "Push notifications are off.")
    }

    @Test
    fun d7_bulletinsLatestAndExpired_oneBulletin_andItsFile() {
        val list = open(moreTab(), R.id.post_btn)
        waitText(list, "年終尾牙", "資安宣導")
        // Expired bulletins stay hidden until the previous-bulletins tab is chosen.
        assertFalse(screenTexts(list).contains("中秋禮品領取"))
        clickText(list, list.getString(R.string.previouse_bulletin))
        waitText(list, "中秋禮品領取")
        clickText(list, "年終尾牙")
        val one = follow(list)
        waitText(one, "2026/12/01", "年終尾牙", "管理部", "pdf")
        click(one, R.id.bulletin_card)
        // The attachment card must open its file through a VIEW intent.
        assertEquals("https://mis.example/files/handbook.pdf", viewed(one))
    }

    @Test
    fun d8_blogListAndOneArticle() {
        val blog = open(moreTab(), R.id.note_btn)
        waitText(blog, "行動開發心得", "新辦公室啟用")
        clickText(blog, "行動開發心得")
        val article = follow(blog)
        // The article must show its position, 1 of 3, along with its title, date and section
        // texts.
        waitText(article, "1/3", "行動開發心得", "2026.11.20", "第一段：需求訪談", "訪談現場", "第二段：設計")
    }

    @Test
    fun d9_blogHistoryByYearAndMonth() {
        val blog = open(moreTab(), R.id.note_btn)
        waitText(blog, "行動開發心得")
        // The year menu leads to a list of years, then one month, then a single article.
        shadowOf(blog).clickMenuItem(R.id.blog_year)
        val years = follow(blog)
        waitText(years, "2018", "五年計畫")
        clickText(years, "五年計畫")
        val month = follow(years)
        waitText(month, "2018.05Blog", "五年計畫")
        clickText(month, "五年計畫")
        waitText(follow(month), "第一章")
    }

    @Test
    fun d10_documentsByStatus_filesOfOne_andOpenAFile() {
        val docs = open(moreTab(), R.id.file_btn)
        waitText(docs, "[Task] 整理月報", "[Task] 首頁切版")
        // the spinner's first selection may come after the list and fetch it again: let that answer come first
        waitUntil(what = "the list's requests") { (docs.javaClass.getDeclaredField("client").apply { isAccessible = true }
            .get(docs) as okhttp3.OkHttpClient).dispatcher.runningCallsCount() == 0 }
        // Position 1 of the document spinner lists a project and its tasks and drops the first
        // list's task.
        docs.findViewById<Spinner>(R.id.doc_spinner).setSelection(1)
        waitText(docs, "[Project] 行動App改版", "[Task] 登入畫面設計")
        lacks(docs, "[Task] 整理月報")
        clickText(docs, "[Task] API串接") // a task of project 1 has files of its own only
        // The task's own file page must report that it has no files.
        waitText(follow(docs), "No files")
        clickText(docs, "[Project] 行動App改版")
        val files = follow(docs)
        waitText(files, "需求規格.txt")
        clickText(files, "需求規格.txt")
        val file = follow(files)
        // A file opens inside the screen's WebView, and the check compares its last loaded URL.
        assertEquals("https://mis.example/files/spec.txt", shadowOf(file.findViewById<WebView>(R.id.file_webview)).lastLoadedUrl)
    }

    @Test
    fun d11_staffDiscounts_innerOuter_detailAttachmentAndLink() {
        val wf = open(moreTab(), R.id.welfare_btn)
        // The outer-discounts tab is picked by its text before its offer can be clicked.
        clickText(wf, wf.getString(R.string.outter_discount))
        clickText(wf, "健身房月費優惠")
        val detail = follow(wf)
        waitText(detail, "健身房特約", "月費九折")
        click(detail, R.id.attached_file)
        assertEquals("https://mis.example/files/handbook.pdf", viewed(detail))
        click(detail, R.id.go_to_web_side)
        // The attachment and the web link must each start their own VIEW intent.
        assertEquals("https://mis.example/files/gym.html", viewed(detail))

        val inner = wf.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.inner_recycler_view)
        // The inner list holds one seeded offer, and its detail must keep the line break in its
        // text.
        waitUntil(what = "the inner discounts") { inner.childCount == 1 }
        inner.getChildAt(0).performClick()
        waitText(follow(wf), "員工餐廳優惠", "憑員工證\n午餐八折")
    }

    @Test
    fun d4_approvalRecords_openAForm() {
        val ap = open(moreTab(), R.id.approval_btn)
        settled(); filterTab(ap, 2); click(ap, R.id.time_cancel) // every date: the seeded records are of 2026
        // Each record must show its form type, applicant, content and status.
        waitText(ap, "請假單", "林欣怡", "11/03 病假", "Approved", "請購單", "陳大文", "外接螢幕兩台", "Rejected")
        clickText(ap, "11/03 病假")
        val form = follow(ap)
        // The form loads into a WebView, so the test waits on that view's last loaded URL.
        waitUntil(what = "the form page") { tick(); shadowOf(form.findViewById<WebView>(R.id.webview_approval)).lastLoadedUrl == "https://mis.example/files/form1.html" }
    }

    @Test
    fun d5_departmentWork_projectsAndTasksOfMyStaff_withTheFilterDrawer() {
        val main = moreTab()
        // Dates are built from today, so the late case and the on-time case hold whenever the test
        // runs.
        val f = java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd"); val today = java.time.LocalDate.now()
        // Reschedules both tasks of project 1 to the given start and end, with one post() call per
        // task.
        fun work(start: java.time.LocalDate, end: java.time.LocalDate) = listOf(Triple("1", "登入畫面設計", "amy"), Triple("2", "API串接", "cindy")).forEach { (id, name, who) ->
            post("Job/SaveJob?JI_ID=$id&Proj_ID=1&Item_Name=$name&Response_Account=$who&Response_Company=YD&PrelimDate_S=${start.format(f)}&PrelimDate_E=${end.format(f)}") }
        work(today.minusDays(30), today) // project 1's work is to end today and is not done: a red bar
        val dept = open(main, R.id.department_btn)
        waitText(dept, "行動App改版")
        val projects = dept.findViewById<RecyclerView>(R.id.proj_recyclerview)
        // Reads the side bar's color. It returns null when the background is not a plain
        // ColorDrawable.
        fun bar(h: RecyclerView.ViewHolder) = (h.itemView.findViewById<View>(R.id.proj_side_bar).background as? android.graphics.drawable.ColorDrawable)?.color
        val late = projects.findContainingViewHolder(row(projects, "行動App改版"))!!
        assertEquals(android.graphics.Color.parseColor("#F86c69"), bar(late))
        work(today, today.plusDays(30)) // project 1's work runs this week, as editing it does
        comeBack(dept)
        // A project counts as on time when none of its row's texts starts with Delayed.
        waitUntil(what = "the list again, on time") { tick(); (0 until projects.childCount).map { texts(projects.getChildAt(it)) }
            .any { "行動App改版" in it && it.none { t -> t.startsWith("Delayed") } } }
        // The 0/2 text counts done tasks out of two, and shows() also needs that text to have
        // width.
        shows(projects, "行動App改版", "0/2")
        (projects.adapter as GroupAdapter<com.xwray.groupie.ViewHolder>).onBindViewHolder(late as com.xwray.groupie.ViewHolder, projects.getChildAdapterPosition(row(projects, "行動App改版")))
        // The held view holder was bound to the late row and has just been bound again to the
        // on-time project. It must lose the red bar, so a reused row keeps no stale color.
        assertNotEquals("the late row's view, used again for the project now on time", android.graphics.Color.parseColor("#F86c69"), bar(late))
        clickText(dept, dept.getString(R.string.dept_item))
        waitText(dept, "登入畫面設計", "API串接")
        shows(dept.findViewById(R.id.task_recyclerview), "登入畫面設計", "40%")
        lacks(dept, "客戶拜訪紀錄")
        // Opens the filter drawer, picks the fourth date chip, the complete status and sorting by
        // start date, and applies them together with confirm.
        click(dept, R.id.dept_filter_button)
        click(dept, R.id.dept_chip_filter_date_4)
        click(dept, R.id.chip_dept_complete)
        click(dept, R.id.dept_filter_start_date)
        click(dept, R.id.dept_confirm_filter)
        waitText(dept, "客戶拜訪紀錄", "資料轉換")
        // With only completed work asked for, the open tasks must leave the list.
        lacks(dept, "登入畫面設計", "API串接")
        clickText(dept, "資料轉換")
        assertTrue(follow(dept) is com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity)
        // The drawer's choices must still show on the page's spinners after a task was opened.
        assertEquals(2, dept.findViewById<Spinner>(R.id.dept_progress).selectedItemPosition)
        assertEquals("sort by start date", 1, dept.findViewById<Spinner>(R.id.dept_updated).selectedItemPosition)
        clickText(dept, dept.getString(R.string.project_icon))
        waitText(dept, "舊系統移轉")
        // its work ended on 2025/06/30: the row counts the days past that end, not a negative number
        assertTrue(screenTexts(dept).any { Regex("Delayed \\d+ days").matches(it) })
    }

    @Test
    fun d6_departmentKpi_filterResultsAndEmployeesOfAStage() {
        val filter = open(moreTab(), R.id.kpi_btn)
        // The confirm action stays disabled until company, department and year are all picked.
        assertFalse(filter.findViewById<View>(R.id.task_complete).isEnabled)
        click(filter, R.id.dept_kpi_filter_company); pickPopup("YD")
        click(filter, R.id.dept_kpi_filter_dept); pickPopup("開發課")
        click(filter, R.id.chip_kpi_filter_years); pickPopup("2026") // the year of the seeded scores
        waitUntil(what = "the complete button") { tick(); filter.findViewById<View>(R.id.task_complete).isEnabled }
        shadowOf(filter).clickMenuItem(R.id.task_complete)
        val results = follow(filter)
        waitText(results, "開發課")
        // Month rows load after the department row, so the test waits for the first month label.
        waitUntil(what = "the month rows") { tick(); screenTexts(results).any { it == "Jan" } }
        clickText(results, "開發課")
        val stages = nextIntent(results)
        // Clicking the department must pass its number and the year picked in the filter.
        assertEquals("D11" to "2026", stages.getStringExtra(KPI_DEPT_NUMBER) to stages.getStringExtra(KPI_YEAR))
        val st = start(stages)
        waitText(st, ">=90", "<=50")
        val rv = st.findViewById<RecyclerView>(R.id.my_stage_reiview_recyclerview)
        // Keeps only the rows that have a detail button at all.
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.show_detail) != null }
        // A stage has staff when its level text carries a count in parentheses, as B(2) does.
        fun hasStaff(r: View) = "(" in r.findViewById<android.widget.TextView>(R.id.kpi_stage_level).text
        // The + button must show on exactly the rows that have staff.
        assertTrue("only a stage with staff offers its list (+)", rows.all { it.findViewById<View>(R.id.show_detail).isShown == hasStaff(it) })
        // a stage's "show detail" (KpiStageRowKpi) passes its staff as comma lists
        val detail = start(Intent(results, DeptEmployeeDetailActivity::class.java).putExtra(KPI_SUMMARY, "B(2)")
            .putExtra(USERS_KPI, "王小美,林欣怡").putExtra(USERS_KPI_SCORES, "81.05,55.5").putExtra(USERS_KPI_NO, "A001,A003"))
        // Names and scores pair up by position in the comma lists. A score of 55.5 must show with
        // two decimals, as 55.50.
        waitText(detail, "B(2)", "王小美", "81.05", "林欣怡", "55.50")
        val name = detail.findViewById<View>(R.id.kpi_name_main_detail)
        // The name must sit right of the avatar, and the score must start at or after the name's
        // right edge.
        assertTrue("avatar, name and score side by side", name.left > 0 && detail.findViewById<View>(R.id.kpi_scope_detail).left >= name.right)
    }

    private fun nextIntent(a: Activity): Intent {
        var next: Intent? = null
        // Each poll removes one started intent, so the first non-null one is the intent returned.
        waitUntil(what = "an activity started from ${a.javaClass.simpleName}") { tick(); next = shadowOf(a).nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun d12_ceoMailbox_employeeCreatesThenReopensTheAnonymousChat() {
        val main = moreTab()
        click(main, R.id.ceo_btn_icon)
        // The first tap must create the anonymous chat of type 1, named from the user's employee
        // number.
        val first = nextIntent(main).getParcelableExtra<EricDialog>("eric_dialog_id")!!
        assertEquals("匿名A001" to 1, first.name to first.type)
        click(main, R.id.ceo_btn_icon)
        // A second tap must reuse the same chat, compared by id.
        assertEquals(first.id, nextIntent(main).getParcelableExtra<EricDialog>("eric_dialog_id")!!.id)
    }

    /** Waits for the approval list to show just these records. With an action (a filter's button): runs it once no
     *  next-page request (the list's loading row) is pending, and waits for the answer. */
    private fun records(a: Activity, vararg texts: String, action: (() -> Unit)? = null) {
        // Reads the adapter rather than the views, so rows off screen count too. Only
        // approved-item rows are compared, in order, with the given texts.
        val ga = a.findViewById<RecyclerView>(R.id.approval_record_recyclerview).adapter as GroupAdapter<*>
        fun shown() = (0 until ga.itemCount).mapNotNull { (ga.getItem(it) as? GroupieApprovedItem)?.item?.context } == texts.toList()
        if (action == null) waitUntil(what = texts.joinToString()) { tick(); shown() } else {
            // A NullItem at the end is the loading row of a next-page request. The action runs
            // only when the list is empty or its last item is anything else.
            waitUntil(what = "the next-page request") { ga.itemCount == 0 || ga.getItem(ga.itemCount - 1) !is NullItem }
            action()
            waitUntil(what = texts.joinToString()) { shown() }
        }
        // The texts must also reach the screen, not just the adapter.
        waitText(a, *texts)
    }

    private fun filterTab(a: Activity, i: Int) {
        // Clicks the tab's own view, as a tap would, then ticks so the click's work can run.
        a.findViewById<TabLayout>(R.id.approval_condition_tab).getTabAt(i)!!.view.performClick(); tick()
    }

    @Test
    fun d4_approvalRecords_filterByCatalogStatusDate_andSearch() {
        val main = moreTab()
        post("Form/Form_Signing?FR_ID=7&SignStatus=Approve&SignCommand=OK") // signed today, as the approval notice does
        val ap = open(main, R.id.approval_btn)
        val all = arrayOf("11/03 病假", "外接螢幕兩台", "12/3 加班兩小時")
        try {
            waitText(ap, "12/3 加班兩小時") // the last year's records
            // three rows fill no screen: its layout passes ask for no next page
            ShadowToast.reset(); repeat(5) { tick(); settled() }
            assertEquals(0, ShadowToast.shownToastCount())
            filterTab(ap, 2); records(ap, *all) { click(ap, R.id.time_cancel) } // every date: the seeded records are of 2026
            assertTrue("applied at 18:00", screenTexts(ap).any { it.endsWith(" 18:00") })
            // The catalog filter opens a group and clicks one form type. Confirming must leave the
            // two records of the other types.
            filterTab(ap, 0); clickText(ap, "總務(1)"); clickText(ap, "請購單")
            records(ap, "11/03 病假", "12/3 加班兩小時") { click(ap, R.id.cata_confirm) }
            // Cancelling a filter must bring back all three records.
            filterTab(ap, 0); records(ap, *all) { click(ap, R.id.cata_cancel) }
            // In the status tab, decline alone must leave only the rejected record, and select all
            // must bring all three back.
            filterTab(ap, 1); click(ap, R.id.decline); records(ap, "外接螢幕兩台") { click(ap, R.id.status_confirm) }
            filterTab(ap, 1); click(ap, R.id.select_all); records(ap, *all) { click(ap, R.id.status_confirm) }
            // the last month: only the form signed today
            filterTab(ap, 2); click(ap, R.id.month); records(ap, "12/3 加班兩小時") { click(ap, R.id.time_confirm) }
            filterTab(ap, 2); records(ap, *all) { click(ap, R.id.time_cancel) }
            // type a keyword and press the keyboard's search key
            val field = (shadowOf(ap).optionsMenu.findItem(R.id.menu_item_search).actionView as SearchView)
                .findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
            // Typing the keyword and sending the keyboard's search action must narrow the list to
            // one record.
            records(ap, "11/03 病假") { field.setText("病假"); field.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        } finally {
            // The keyword is a static field, so it is emptied here, or it would carry into later
            // tests.
            ApprovalRecordActivity.keyword = ""
        }
    }

    @Test
    fun d12_ceoSeesTheAnonymousChats() {
        // Creates a type 1 dialog with occupant 2 for one account through eric() and reads its id
        // from the JSON answer. It then posts a message to that dialog when text is not null.
        fun chat(email: String, pw: String, name: String, text: String?) {
            val d = JsonParser.parseString(eric(email, pw, "dialogs", FormBody.Builder().add("name", name).add("type", "1")
                .add("occupants_ids", "2").build())).asJsonObject.get("id").asString
            text?.let { eric(email, pw, "dialogs/$d/messages", FormBody.Builder().add("body", it).build()) }
        }
        chat("cindy@evsavik.example", "00A003", "匿名A003", "加班費怎麼算？")
        chat("ben@evsavik.example", "00A002", "匿名A002", "希望有咖啡機")
        // The third account opens a chat but writes nothing in it.
        chat("amy@evsavik.example", "00A001", "匿名A001", null)
        // Opens the More tab as the CEO account.
        val main = moreTab("ceo@mail.example", "ceo123")
        click(main, R.id.ceo_btn_icon)
        val list = follow(main)
        assertTrue(list is CeoAnonymousDialogListActivity)
        waitText(list, "CEO mailbox", "匿名A003", "加班費怎麼算？", "匿名A002", "希望有咖啡機")
        assertFalse("a chat without a message is not listed", screenTexts(list).contains("匿名A001"))
        assertTrue("the list fills the screen", list.findViewById<View>(R.id.ly_fragment_container).height > list.window.decorView.height / 2)
    }

    /**
     * Overrides the class's tall screen with a normal height, so the bulletin list is short enough
     * to scroll to its end.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun d7_latestBulletinsLoadTheNextPageAtTheEnd() {
        val list = open(moreTab(), R.id.post_btn)
        val rv = list.findViewById<RecyclerView>(R.id.latest_recyclerview)
        waitText(list, "年終尾牙")
        // After the second page loads, the adapter holds 22 items. The test waits on that count
        // and on the second page's rows.
        waitUntil(what = "the second page") { rv.scrollBy(0, 100000); tick(); rv.adapter!!.itemCount == 22 && "公告 01" in screenTexts(list) }
        assertTrue(screenTexts(list).contains("公告 02"))
        // Scrolling to the end again must raise the no-more-data toast, and the item count must
        // stay at 22.
        waitUntil(what = "no third page") { rv.scrollBy(0, 100000); tick(); toast() == "已無資料" }
        waitUntil(what = "the list kept") { tick(); rv.adapter!!.itemCount == 22 }
        // open a bulletin and come back: the list loads again with the rows it had
        val first = (rv.adapter as GroupAdapter<*>).getItem(0)
        clickText(list, "公告 01"); follow(list); comeBack(list)
        // A different object at position 0 shows that the list was rebuilt after the return.
        waitUntil(what = "the list loaded again") { tick(); (rv.adapter as GroupAdapter<*>).getItem(0) !== first }
        // The reloaded list must keep both pages, all 22 items.
        assertEquals(22, rv.adapter!!.itemCount)
    }
}
