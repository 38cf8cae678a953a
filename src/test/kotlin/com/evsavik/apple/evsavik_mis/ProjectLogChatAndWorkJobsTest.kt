/*
 * Drives the project screen that project() opens through its options menu and pager, covering the
 * activity log in the drawer, the chat entry and adding a work item. Each test logs in, opens
 * project 1 or one it has just posted, and waits for a known text so the screen has loaded. It
 * then acts and checks either the next started activity or the rows of the server's tables. In the
 * chat test the same menu item first gives the not-enough-people toast, and it opens a room only
 * after a job of the project is set running.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.senses.chat.ChatDetailActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddWorkActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ProjectLogChatAndWorkJobsTest : PickerAreaJobsTest() {


    @Test
    fun projectActivityLog_inTheDrawer() {
        login()
        val p = project("1", "行動App改版")
        // Waiting for 'Running' lets the project's data load before the menu is used.
        waitText(p, "Running")
        menu(p, R.id.project_activity)
        // the drawer slides in only as frames are drawn, which Robolectric doesn't do: its rows are read directly
        val log = p.findViewById<RecyclerView>(R.id.project_nav_recyclerview)
        waitUntil(what = "the log rows") { log.childCount > 0 && "完成草稿 40%" in texts(log.getChildAt(0)) }
        assertTrue("登入畫面設計" in texts(log.getChildAt(0)))
    }

    @Test
    fun projectChat_opensItsRoom() {
        login()
        val p = project("1", "行動App改版")
        waitText(p, "Running")
        menu(p, R.id.project_chat)
        // peekNextStartedActivity leaves the intent queued, so the check can repeat until the
        // start has happened.
        waitUntil(what = "the chat room") { shadowOf(p).peekNextStartedActivity()?.component?.className == ChatDetailActivity::class.java.name }
    }

    @Test
    fun projectChat_createsTheRoom_onceSomeoneWorksOnIt() {
        login()
        // With Proj_ID=0 the value post returns is used as the new project's id, and JI_ID=0 is
        // used the same way for the job below.
        val id = post("Job/SaveProject?Proj_ID=0&Proj_Name=聊天專案&SecretLevel=N")
        val ji = post("Job/SaveJob?JI_ID=0&Proj_ID=$id&Item_Name=訪談&Response_Account=cindy&Response_Company=YD&PrelimDate_S=2027/01/04&PrelimDate_E=2027/01/08")
        val p = project(id, "聊天專案")
        waitText(p, "王小美")
        menu(p, R.id.project_chat)
        waitUntil(what = "the not-enough-people message") { toast() == p.getString(R.string.Notenoughpeople) }
        // Setting job $ji running is the only change between the two taps, so it is what lets the
        // second tap create the room.
        post("Job/SaveStatus_RunJob?JI_ID=$ji&IsStartRun=true&StartDate=2027/01/04&InterruptReason=")
        menu(p, R.id.project_chat) // tapped again on the same screen
        waitUntil(what = "the new chat room") { shadowOf(p).peekNextStartedActivity()?.component?.className == ChatDetailActivity::class.java.name }
        assertTrue(row("projects", "Proj_ID", id).s("ChatRoom_ID").isNotEmpty())
    }

    @Test
    fun projectWork_addAWorkItem() {
        login()
        val p = project("1", "行動App改版")
        waitText(p, "Running")
        // Page 1 of the pager holds the work list with its '+ Add work' row.
        p.findViewById<ViewPager>(R.id.project_manager_viewpager).currentItem = 1
        clickRow(p, "+ Add work")
        val w = start(next(p))
        assertTrue(w is AddWorkActivity)
        addWork(w, "推播設定", "林欣怡")
        val j = row("jobs", "Item_Name", "推播設定")
        // The person picked by name is stored by account, and the item lands in project 1.
        assertEquals("1", j.s("Proj_ID")); assertEquals("cindy", j.s("Response_Account"))
    }
}
