/*
 * Tests the calendar and the entry checks of the add-task and create-project forms, logging in
 * through the shared helpers. The calendar test posts a meeting on a fixed future date. It moves
 * the week strip there by page arithmetic, taps the day, and checks the intents its task and
 * project rows start. The two form tests switch the complete action's enabled state field by
 * field, and then test a refusal by the server.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import androidx.viewpager.widget.ViewPager
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.helper.MemberHelper
import com.evsavik.apple.evsavik_mis.senses.event.CalenderActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** The event screens: the calendar; the checks of add task and create project. */
class CalendarAndEventChecksJobsTest : PickerAreaJobsTest() {

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the calendar's header takes more than the default 470dp
    fun calendar_weekStripToADay_showsItsMeetingTaskAndProject_opensTheTask() {
        val main = login()
        // A meeting on 2026/12/01, a day that also holds a seeded task and project.
        post("Meeting/SaveBookingData?MRB_ID=0&MR_ID=1&PurposeNO=Meeting&Purpose=會議&StartDate=2026/12/01&StartTime=16:00&EndTime=17:00" +
            "&Chairman_Account=amy&Chairman_Name=王小美&Chairman_Company=YD&Recorder_Account=amy&Recorder_Name=王小美&Recorder_Company=YD" +
            "&Conferee=&Conferee_Outsite=&Meeting_Subject=月初會議&Proj_ID=0")
        // The toolbar's home item on the main screen opens the calendar.
        shadowOf(main).clickMenuItem(android.R.id.home)
        val cal = follow(main) as CalenderActivity
        try {
            val strip = cal.findViewById<ViewPager>(R.id.week_pager)
            // Returns null until the strip has an adapter of the expected type, so the waits
            // simply keep polling.
            fun week() = (strip.adapter as? CalenderActivity.WeekViewAdapter)?.data
            waitUntil(what = "this week") { week()?.size == 7 }
            // swipe the strip to the week of 2026/12/01, as many weeks away as it is from today
            val sunday = { d: LocalDate -> d.minusDays(d.dayOfWeek.value % 7L) }
            // Each page is a week starting on Sunday: dayOfWeek % 7 is 0 for Sunday and 1–6 for
            // Monday to Saturday, so subtracting it yields that week's Sunday. The week difference
            // is added to page 500, taken as the current week. For example, if today were
            // Wednesday 2026/11/18, its Sunday is 11/15 and the Sunday of 12/01 is 11/29: 2 weeks,
            // so page 502.
            strip.setCurrentItem(500 + ChronoUnit.WEEKS.between(sunday(LocalDate.now()), sunday(LocalDate.of(2026, 12, 1))).toInt(), false)
            waitUntil(what = "the week of 12/01") { week()?.any { it.dateValue == "2026/12/01" } == true }
            // The grid's children follow the week data's order, so the date's index in the data
            // picks its cell.
            strip.findViewById<GridLayout>(R.id.grid_of_week).getChildAt(week()!!.indexOfFirst { it.dateValue == "2026/12/01" }).performClick()
            for (t in listOf("月初會議", "登入畫面設計", "行動App改版")) waitText(cal, t)
            clickRow(cal, "登入畫面設計")
            val work = next(cal)
            // The task row starts the work-detail screen for task 1.
            assertEquals(WorkDetailMainActivity::class.java.name, work.component!!.className)
            assertEquals("1", work.getStringExtra(JI_ID))
            clickRow(cal, "行動App改版")
            val project = next(cal)
            assertEquals(listOf(ProjectManagerActivity::class.java.name, "1"), listOf(project.component!!.className, project.getStringExtra(PROJECT_ID)))
        } finally {
            // Runs even when an assertion fails, so the test ends only after the API's loading
            // flag has cleared.
            waitUntil(what = "the loading closed") { !_apiClass._loadingBool }
        }
    }

    @Test
    fun addTask_completeOnlyWithNameContentDateAndAssignee() {
        val w = addScreen(login(), R.id.add_work_btn)
        // Reads the complete action's enabled state afresh after each step.
        fun ok() = menuEnabled(w, R.id.task_complete)
        try {
            type(w, R.id.title_et, "週報")
            assertFalse(ok())
            type(w, R.id.workdetail_et, "寫週報")
            assertFalse(ok())
            click(w, R.id.choose_date_tv); clickDialog(R.id.calendar_confirm)
            assertFalse(ok()) // no assignee
            click(w, R.id.assign_worker_linearlayout); val m = follow(w)
            click(m, R.id.findpeople_btn); val c = follow(m)
            // Here the person is found by department, not by name search.
            pickDepartment(c, "資訊部")
            val list = c.findViewById<ViewGroup>(R.id.member_list)
            waitUntil(what = "the department") { "林欣怡" in texts(list) }
            row(list, "林欣怡").performClick()
            // The chosen-people strip appears only once the pick has registered.
            waitUntil(what = "the pick") { c.findViewById<View>(R.id.member_choosed_recyclerview).isShown }
            menu(c, R.id.task_complete); returnResult(m, c); returnResult(w, m)
            assertTrue(ok())
            // A title of only whitespace must disable the action again.
            type(w, R.id.title_et, " ")
            assertFalse(ok())
        } finally {
            // Runs whether or not the steps pass, so nothing this test picked stays in
            // MemberHelper for later tests.
            MemberHelper.clear()
        }
    }

    @Test
    fun createProject_needsNameAndLevel_refusesATakenName() {
        val p = addScreen(login(), R.id.add_project_btn)
        fun ok() = menuEnabled(p, R.id.task_complete)
        // The level is set first, so the missing name is the only gap left.
        popupPick(p, R.id.secret_level_tv, p.getString(R.string.normal_lv))
        val level = p.findViewById<TextView>(R.id.secret_level_tv)
        // The level's text colour must differ from its background colour, with white assumed when
        // the background is not a plain colour.
        assertNotEquals("the level is readable", level.currentTextColor, (level.background as? ColorDrawable)?.color ?: Color.WHITE)
        assertFalse(ok()) // no name
        type(p, R.id.title_et, "  ")
        assertFalse(ok())
        // A name that the seeded data already uses: the client allows it, and the server refuses
        // it.
        type(p, R.id.title_et, "行動App改版")
        assertTrue(ok())
        menu(p, R.id.task_complete)
        waitUntil(what = "the refusal") { toast() == p.getString(R.string.ThisProjectIsExist) }
        // A refused save opens no next screen.
        assertNull(shadowOf(p).nextStartedActivity)
        // Exactly one project with that name remains.
        assertEquals(1, rows("projects", "Proj_Name", "行動App改版").size)
    }

    /** Opens an add screen from the add-content hub. */
}
