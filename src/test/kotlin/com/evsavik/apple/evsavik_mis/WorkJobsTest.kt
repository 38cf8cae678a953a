/*
 * Gives the work, project, KPI and meeting tests shared helpers in AreaJobsTest, then tests the
 * work-item screens with them. The helpers drive the UI as a user would: they find a row by its
 * text and click its nearest clickable ancestor, pick numbers in the picker dialog, and hand
 * picked files back as an activity result. Each helper ends with a waitUntil before the next step.
 * login() stores the main screen in main, which workDetail and backTo rely on. Tests check
 * outcomes in the server's tables through row(), and an @After method resets the companion fields
 * the project screens set so they don't carry into the next test.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectInfoFragment
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import com.google.gson.JsonObject
import org.robolectric.shadows.ShadowPopupMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import com.shawnlin.numberpicker.NumberPicker
import com.evsavik.apple.evsavik_mis.extension.FILE_TRANSITION
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.senses.work.CancelWorkActivity
import com.evsavik.apple.evsavik_mis.senses.work.RejectWorkActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkProgressActivity
import java.io.File

/** Helpers of the Task/work/project/KPI/meeting job tests. */
abstract class AreaJobsTest : AppTest() {
    /**
     * Set only by login(), so a test that reads it must have logged in first; workDetail and myKpi
     * do so.
     */
    lateinit var main: Activity
    /**
     * Waits for any screen text so the main screen has loaded before the caller taps on it.
     */
    fun login(): Activity = login(hrno = false).also { main = it; waitUntil(what = "the main screen") { screenTexts(it).isNotEmpty() } }

    fun tab(main: Activity, id: Int) {
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = id
        waitUntil { true }
    }

    /** A row of a table of the stand-in server's state. */
    fun row(table: String, key: String, value: String): JsonObject = rows(table, key, value).last()

    /**
     * A field that is absent reads as an empty string, so a failing assertion shows the value
     * rather than a null error.
     */
    fun JsonObject.s(f: String) = this[f]?.asString ?: ""

    /** Waits for a visible text on the activity. */
    fun waitText(a: Activity, text: String) = waitUntil(what = "'$text'") { screenTexts(a).any { text in it } }

    /** Clicks the row (or block) that shows the text: the nearest view that listens for clicks. */
    fun clickRow(a: Activity, text: String) {
        waitText(a, text)
        fun find(v: View): View? {
            // A view that isn't VISIBLE is skipped together with all of its children.
            if (v.visibility != View.VISIBLE) return null
            if (v is android.widget.TextView && text in v.text.toString()) return v
            // The search is depth-first in child order, so if the text also appears in a view
            // above the row, such as a title, that view is found instead.
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        // The !! fails when the text that waitText saw was only in views skipped here.
        var v: View = find(a.window.decorView)!!
        // Climbs to the first ancestor with a click listener, because rows often listen on their
        // container and not on the TextView; if no ancestor has one, the climb reaches the window
        // root and the cast fails.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        waitUntil { true }
    }

    fun menu(a: Activity, id: Int) { shadowOf(a).clickMenuItem(id); waitUntil { true } }
    /**
     * Used to check that a send or complete item stays disabled until the form is filled in.
     */
    fun menuEnabled(a: Activity, id: Int) = shadowOf(a).optionsMenu.findItem(id).isEnabled

    /** Clicks a view of the dialog showing now. */
    fun clickDialog(id: Int) { dialogView<View>(id).performClick(); waitUntil { true } }

    /** Picks a number in the NumberPickerFragment opened by the view [id]. */
    fun pickNumber(a: Activity, id: Int, n: Int) {
        // The click opens the picker dialog, and the wait lets it show before its wheel is looked
        // up.
        click(a, id); waitUntil { true }
        // as a swipe of the wheel does: the value changes and the listener hears it
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(dialogView<NumberPicker>(R.id.number_picker_wheel), n, true)
        // The complete button hands the picked value back to the screen.
        clickDialog(R.id.number_picker_complete_tv)
    }

    /** The files a user picks in AddFileActivity, handed back to the screen that opened it. */
    fun pickFiles(a: Activity, vararg names: String) {
        // Each file holds its own name as content; createTempFile uses the name only as a suffix,
        // so the file on disk is named differently from the name passed to FilePrepareUpload.
        val files = ArrayList(names.map { n -> FilePrepareUpload(File.createTempFile("pick", n).also { it.writeText(n) }, n) })
        // The result is answered to the intent the screen started last, as the file picker would
        // return it.
        shadowOf(a).receiveResult(next(a), Activity.RESULT_OK, Intent().putExtra(FILE_TRANSITION, files))
        waitUntil { true }
    }

    /** Opens a work item's detail as the Task tab does. */
    fun workDetail(id: String, progress: String, title: String): Activity {
        // Logging in first also sets main for the test.
        login()
        // An empty project status is passed, and the title is awaited so the detail has loaded.
        return start(Intent(RuntimeEnvironment.getApplication(), WorkDetailMainActivity::class.java)
            .putExtra(JI_ID, id).putExtra(PROGRESS, progress).putExtra(PROJECT_STATUS, "")).also { waitText(it, title) }
    }

    /** Picks an item of the popup menu showing now. */
    fun popup(id: Int) {
        // Only the latest popup is used, so calling this with no popup shown fails.
        val pop = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(pop).onMenuItemClickListener.onMenuItemClick(pop.menu.findItem(id)); waitUntil { true }
    }

    /** Opens a project as the lists do. */
    fun project(id: String, title: String): Activity =
        start(Intent(RuntimeEnvironment.getApplication(), ProjectManagerActivity::class.java).putExtra(PROJECT_ID, id).putExtra(PROJECT_TITLE, title))

    /** My KPI on the Task page, on the year of the seeded scores. */
    fun myKpi(): Activity = login().also { main ->
        tab(main, R.id.task_icon)
        // Page 2 of the task pager is My KPI.
        main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.task_viewpager).currentItem = 2
        waitUntil(what = "the years and the first year's score") { // a pick before the first score lands fetches nothing
            main.findViewById<android.widget.Spinner>(R.id.annual).adapter != null && main.findViewById<RecyclerView>(R.id.my_kpi_recycler_view).childCount > 0 }
        pick(main.findViewById(R.id.annual), "2026") // the year of the seeded scores
        waitText(main, "83.5") // the mean of its months' scores, 81.0 and 86.0
    }

    fun finished(a: Activity) = waitUntil(what = "${a.javaClass.simpleName} finishing") { a.isFinishing }

    /** A launched project leaves reload flags, and any project screen its PM and status, in companions: cleared for the next test. */
    @org.junit.After
    fun clearProjectStatics() {
        MainActivity.isForceUpdate = false; MainActivity.hasAddDialogFromProject = false; ProjectManagerActivity.isForceUpdate = false
        ProjectInfoFragment.pmAccount = ""; ProjectInfoFragment.projStatus = ""
    }
}

class WorkJobsTest : AreaJobsTest() {

    @Test
    fun myWorkList_opensWorkAndProject() {
        val main = login()
        tab(main, R.id.task_icon)
        // The work name opens the work detail and the project name opens the project; both are
        // read from the next started intent without starting it.
        clickRow(main, "登入畫面設計")
        val work = next(main)
        assertEquals(WorkDetailMainActivity::class.java.name, work.component!!.className)
        // Job 1's progress is passed as a string with two decimals, 40.00.
        assertEquals("1", work.getStringExtra(JI_ID)); assertEquals("40.00", work.getStringExtra(PROGRESS))
        clickRow(main, "行動App改版")
        assertEquals("1", next(main).getStringExtra(PROJECT_ID))
    }

    @Test
    fun workDetail_showsItemAndReports_startsConfirmedWork() {
        // Job 3 opens at 0.00, and start_btn must set it Running on the server.
        val d = workDetail("3", "0.00", "整理月報")
        assertTrue(screenTexts(d).any { "十二月部門月報" in it })
        click(d, R.id.start_btn)
        waitUntil(what = "job 3 running") { row("jobs", "JI_ID", "3").s("Proj_Status") == "Running" }
    }

    @Test
    fun reportProgress_withTextRateAndFiles_thenReadIt() {
        val d = workDetail("1", "40.00", "登入畫面設計")
        click(d, R.id.add_report_task)
        val p = follow(d)
        assertTrue(p is WorkProgressActivity)
        type(p, R.id.title_et, "完成切版"); type(p, R.id.progress_context_tv, "登入頁切版完成")
        // Completion stays disabled until a rate is picked, even after the title and text are
        // typed.
        assertTrue(!menuEnabled(p, R.id.task_complete))
        assertTrue("the rate row reads", reads(p.findViewById(R.id.set_progress_layout)))
        pickNumber(p, R.id.set_progress_layout, 60)
        assertTrue(menuEnabled(p, R.id.task_complete) && reads(p.findViewById(R.id.set_progress_layout)))
        // The file row opens the file picker, and pickFiles answers it with two files.
        click(p, R.id.file_add_task_layout); pickFiles(p, "a.txt", "b.txt")
        menu(p, R.id.task_complete)
        finished(p)
        val r = row("returns", "RefID", "1")
        // File names are stored joined by commas, in the order they were picked.
        assertEquals("完成切版", r.s("Return_Subject")); assertEquals("a.txt,b.txt", r.s("AttFileName_Ori"))
        // The picked 60 is stored with two decimals.
        assertEquals("60.00", row("jobs", "JI_ID", "1").s("Job_Progress"))
        // The reopened detail shows the new report's title, and the earlier report is opened from
        // its row and must show its 40%.
        val d2 = workDetail("1", "60.00", "完成切版")
        clickRow(d2, "完成草稿")
        val read = start(next(d2))
        waitText(read, "登入頁草稿完成")
        assertTrue(screenTexts(read).any { "40%" in it })
    }

    @Test
    fun interruptWork_withReason() {
        val d = workDetail("1", "40.00", "登入畫面設計")
        assertTrue(shadowOf(d).optionsMenu.findItem(R.id.pendding).isVisible) // to its creator
        menu(d, R.id.pendding)
        val c = follow(d)
        assertTrue(c is CancelWorkActivity)
        assertTrue(!menuEnabled(c, R.id.confirm_item_1))
        type(c, R.id.content_cancen_et, "需求變更")
        menu(c, R.id.confirm_item_1)
        // The red confirm button of the dialog confirms the interrupt.
        clickDialog(R.id.btn_comfirm_red)
        finished(c)
        val j = row("jobs", "JI_ID", "1")
        assertEquals("Interrupt", j.s("Proj_Status")); assertEquals("需求變更", j.s("Interrupt_Reason"))
    }

    @Test
    fun sendFinishedWorkBack_withReasonAndRate() {
        // Job 5 is finished at 100.00, which is when the set_uncomplete item is expected to be
        // visible.
        val d = workDetail("5", "100.00", "客戶拜訪紀錄")
        assertTrue(shadowOf(d).optionsMenu.findItem(R.id.set_uncomplete).isVisible)
        menu(d, R.id.set_uncomplete)
        val r = follow(d)
        assertTrue(r is RejectWorkActivity)
        assertTrue(!menuEnabled(r, R.id.send))
        type(r, R.id.workdetail_et, "缺少附件")
        assertTrue("the rate row reads", reads(r.findViewById(R.id.set_progress_layout)))
        pickNumber(r, R.id.set_progress_layout, 80)
        assertTrue(reads(r.findViewById(R.id.set_progress_layout)))
        menu(r, R.id.send)
        finished(r)
        // The reject screen's result is handed back to the detail before the detail is checked.
        returnResult(d, r)
        waitText(d, "80%"); assertTrue(!d.findViewById<View>(R.id.finish_layout).isShown)
        val j = row("jobs", "JI_ID", "5")
        // Sending the job back sets it Running again with the picked rate.
        assertEquals("80.00", j.s("Job_Progress")); assertEquals("Running", j.s("Proj_Status"))
    }

    @Test
    fun editWorkOutsideAProject_renamesIt_andReturnsToTheTaskTab() {
        val d = workDetail("3", "0.00", "整理月報")
        menu(d, R.id.work_edit)
        val e = follow(d)
        assertEquals("整理月報", e.findViewById<android.widget.EditText>(R.id.title_et).text.toString())
        type(e, R.id.title_et, "整理十二月月報")
        menu(e, R.id.task_complete)
        // After saving, the app goes back to the main screen showing the Task tab's title.
        assertEquals(str(R.string.task_icon), backTo(main, e).findViewById<android.widget.TextView>(R.id.tvTitle).text.toString())
        val j = row("jobs", "JI_ID", "3")
        // The end date stays 2026/12/31, so renaming leaves the dates as they were.
        assertEquals("整理十二月月報", j.s("Item_Name")); assertEquals("2026/12/31", j.s("DateE_Prelim"))
    }
}
