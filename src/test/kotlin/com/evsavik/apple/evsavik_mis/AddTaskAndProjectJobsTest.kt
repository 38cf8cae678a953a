/*
 * Drives the add-task and add-project screens, opened from the main screen's add-content hub. It
 * checks the rows the server stores and what the main screen shows afterwards. attachFile is
 * shared by both tests: it opens AddFileActivity from a button, adds the file the picker returns
 * and hands the result back. Results of nested screens are returned innermost first, each to the
 * screen that started it.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The event screens: add task (with the employee picker), add project, calendar. */
class AddTaskAndProjectJobsTest : AppTest() {

    @Test
    fun addTask_assigneeThroughPicker_withFile_thenItShowsInManagement() {
        val main = login()
        val work = addScreen(main, R.id.add_work_btn)
        type(work, R.id.title_et, "季度簡報")
        type(work, R.id.workdetail_et, "準備第一季簡報")
        // Confirms the date picker fragment directly, accepting the date it shows.
        click(work, R.id.choose_date_tv)
        (work as AppCompatActivity).supportFragmentManager.findFragmentByTag("DatePickerForTaskDialogFragment")!!.requireView()
            .findViewById<View>(R.id.calendar_confirm).performClick()
        // The assign row opens a member screen, and its find button opens the
        // ChooseManagerActivity employee picker.
        click(work, R.id.assign_worker_linearlayout)
        val member = follow(work)
        click(member, R.id.findpeople_btn)
        val chooser = follow(member)
        val list = chooser.findViewById<ViewGroup>(R.id.member_list)
        pickDepartment(chooser, "業務部") // a department with no sub-units
        waitUntil(what = "the sales department") { "黃怡君" in texts(list) }
        pickDepartment(chooser, "資訊部")
        waitUntil(what = "the department") { "林欣怡" in texts(list) }
        row(list, "陳大文").performClick() // my own manager: the chief check refuses
        waitUntil(what = "the refusal") { toast() == chooser.getString(R.string.no_authorize) }
        row(list, "林欣怡").performClick()
        // The chosen list appears only after a pick is accepted.
        waitUntil(what = "the pick") { chooser.findViewById<View>(R.id.member_choosed_recyclerview).visibility == View.VISIBLE }
        shadowOf(chooser).clickMenuItem(R.id.task_complete)
        // Results go back innermost first: the picker to the member screen, then the member screen
        // to the task screen.
        returnResult(member, chooser)
        returnResult(work, member)
        assertEquals("林欣怡", work.findViewById<TextView>(R.id.owner_name).text.toString())
        attachFile(work, R.id.task_file_layout)

        shadowOf(work).clickMenuItem(R.id.task_complete)
        backTo(main, work)
        val job = table("jobs").last()
        // The assignee is stored by account, not by the name shown.
        assertEquals(listOf("季度簡報", "cindy", "picked.pdf"), listOf("Item_Name", "Response_Account", "AttFileName_Ori").map { job.get(it).asString })
        // Index 0 is the not-started filter, the state a new task is in.
        main.findViewById<Spinner>(R.id.my_management_spinner).setSelection(0) // not started yet
        waitUntil(what = "the task in my management list") { "季度簡報" in screenTexts(main) }
    }

    @Test
    fun createProject_withLevelAndFile() {
        val main = login()
        val proj = addScreen(main, R.id.add_project_btn)
        type(proj, R.id.title_et, "新品發表會")
        // Picks the level titled by the secret_lv string, which the server stores as "S".
        popupPick(proj, R.id.secret_level_tv, proj.getString(R.string.secret_lv))
        attachFile(proj, R.id.file_tv)
        // The file button shows the attachment count followed by the attacheds string.
        assertEquals("1" + proj.getString(R.string.attacheds), proj.findViewById<TextView>(R.id.file_tv).text.toString())
        shadowOf(proj).clickMenuItem(R.id.task_complete)
        // After saving, the main screen opens the new project. Its PROJECT_ID extra must match the
        // stored Proj_ID.
        val opened = follow(backTo(main, proj)) // the management list opens the new project
        val p = table("projects").last()
        assertEquals(listOf("新品發表會", "S", "amy", "picked.pdf"), listOf("Proj_Name", "SecretLevel", "PM_Account", "AttFileName_Ori").map { p.get(it).asString })
        assertEquals(p.get("Proj_ID").asString, opened.intent.getStringExtra(PROJECT_ID))
    }

    /** Opens an add screen from the add-content hub. */

    /** Attaches the file the picker stand-in gives, through AddFileActivity. */
    private fun attachFile(screen: Activity, button: Int) {
        click(screen, button)
        val files = follow(screen)
        click(files, R.id.add_file_add_tv)
        // The files screen's add button opens a picker; its result goes back to the files screen
        // before done is clicked.
        returnResult(files, follow(files))
        click(files, R.id.add_file_done_btn)
        returnResult(screen, files)
    }
}
