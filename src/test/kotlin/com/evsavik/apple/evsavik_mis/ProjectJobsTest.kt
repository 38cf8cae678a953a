/*
 * Drives the project screens while creating data directly on the server. post adds projects, jobs
 * and progress, and row reads stored results back through its s accessor. The tests cover
 * launching a draft, which needs a job first, and opening work and meetings from the project
 * pager. They also cover editing secrecy and files before interrupting a project with a reason,
 * and closing a project whose only job reached 100 percent.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingInfoActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectEditActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import com.evsavik.apple.evsavik_mis.senses.work.CancelWorkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ProjectJobsTest : AreaJobsTest() {


    @Test
    fun projectInfo_launchDraft_onlyWithWork() {
        login()
        // Proj_ID=0 asks for a new project, and the reply serves as its id in every later call.
        val id = post("Job/SaveProject?Proj_ID=0&Proj_Name=新專案&SecretLevel=N")
        var p = project(id, "新專案")
        // A name showing means the project has loaded before its button is pressed.
        waitText(p, "王小美")
        click(p, R.id.build_project_btn)
        // With no job yet, launching only warns.
        assertEquals(p.getString(R.string.create_project_btn_warn), toast())
        post("Job/SaveJob?JI_ID=0&Proj_ID=$id&Item_Name=需求訪談&Response_Account=cindy&Response_Company=YD&PrelimDate_S=2027/01/04&PrelimDate_E=2027/01/08")
        // The screen is opened afresh so it loads the project together with its new job.
        p = project(id, "新專案")
        waitText(p, "王小美")
        click(p, R.id.build_project_btn)
        waitUntil(what = "project launched") { row("projects", "Proj_ID", id).s("Proj_Status") == "Running" }
        // Launching moves the project to Running and its job to Wait.
        assertEquals("Wait", row("jobs", "Proj_ID", id).s("Proj_Status"))
    }

    @Test
    fun projectWorkAndMeetings() {
        login()
        val p = project("1", "行動App改版")
        waitText(p, "Running")
        // Page 1 of the project pager lists its work, and page 2 its meetings.
        p.findViewById<ViewPager>(R.id.project_manager_viewpager).currentItem = 1
        clickRow(p, "API串接")
        assertEquals("2", next(p).getStringExtra(com.evsavik.apple.evsavik_mis.extension.JI_ID))
        p.findViewById<ViewPager>(R.id.project_manager_viewpager).currentItem = 2
        clickRow(p, "App改版週會")
        val m = next(p)
        assertEquals(MeetingInfoActivity::class.java.name, m.component!!.className); assertEquals("1", m.getStringExtra(MRB_ID))
    }

    @Test
    fun editProject_secrecyAndFiles_thenTerminate() {
        login()
        val p = project("1", "行動App改版")
        waitText(p, "Running")
        menu(p, R.id.edit_project)
        val e = follow(p)
        assertTrue(e is ProjectEditActivity)
        waitText(e, "行動App改版")
        click(e, R.id.secret_level_tv)
        popup(R.id.secret_lv)
        click(e, R.id.file_tv); pickFiles(e, "a.txt")
        menu(e, R.id.task_complete)
        finished(e)
        // Progress is logged on the server while the editor is open, and the project screen must
        // show it after the editor's result comes back.
        post("Job/SaveProgress?JI_ID=1&Subject=校稿&Context=校稿&Progress=50") // meanwhile its work was logged
        returnResult(p, e)
        val log = p.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.project_nav_recyclerview)
        // The newest log row shows the subject followed by the progress percent.
        waitUntil(what = "the log reloaded") { log.childCount > 0 && "校稿 50%" in texts(log.getChildAt(0)) }
        val r = row("projects", "Proj_ID", "1")
        // The new file name is appended to the stored list after a comma.
        assertEquals("S", r.s("SecretLevel")); assertEquals("需求規格.txt,a.txt", r.s("AttFileName_Ori"))
        // The editor has finished, so a copy of its intent starts a fresh one.
        val e2 = start(Intent(e.intent))
        waitText(e2, "行動App改版")
        click(e2, R.id.cancel_btn)
        val c = follow(e2)
        assertTrue(c is CancelWorkActivity)
        type(c, R.id.content_cancen_et, "預算 凍結")
        menu(c, R.id.confirm_item_1)
        clickDialog(R.id.btn_comfirm_red)
        waitText(backTo(main, c), "行動App改版") // the management list's interrupted projects
        val r2 = row("projects", "Proj_ID", "1")
        assertEquals("Interrupt", r2.s("Proj_Status")); assertEquals("預算 凍結", r2.s("Interrupt_Reason"))
    }

    @Test
    fun closeProject_whenAllWorkFinished() {
        login()
        val id = post("Job/SaveProject?Proj_ID=0&Proj_Name=小專案&SecretLevel=N")
        val ji = post("Job/SaveJob?JI_ID=0&Proj_ID=$id&Item_Name=收尾&Response_Account=amy&Response_Company=YD&PrelimDate_S=2026/12/01&PrelimDate_E=2026/12/20")
        post("Job/SaveProgress?JI_ID=$ji&Subject=done&Context=done&Progress=100")
        // The editor is started directly with the project id, without going through the project
        // screen.
        val e = start(Intent(RuntimeEnvironment.getApplication(), ProjectEditActivity::class.java).putExtra(PROJECT_ID, id))
        waitText(e, "小專案")
        // The close button is clicked only after it shows on the loaded screen.
        waitUntil(what = "the close button") { e.findViewById<android.view.View>(R.id.end_btn).isShown }
        click(e, R.id.end_btn)
        clickDialog(R.id.btn_comfirm_red)
        waitUntil(what = "project finished") { row("projects", "Proj_ID", id).s("Proj_Status") == "Finish" }
    }
}
