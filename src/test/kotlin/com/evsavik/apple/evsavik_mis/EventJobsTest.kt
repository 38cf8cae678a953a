/*
 * Robolectric tests drive the event screens from a logged-in main activity. One checks that each
 * button of the add-content hub starts its own add screen. The other searches the tasks the user
 * manages, opens a result, and checks that a second search screen lists that task again before
 * anything is typed. Checks read started intents through Robolectric shadows, where
 * nextStartedActivity removes the intent it returns, so each check must follow the one click that
 * started its screen.
 */
package com.evsavik.apple.evsavik_mis

import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_MANAGEMENT
import com.evsavik.apple.evsavik_mis.extension.SEARCH_PURPOSE
import com.evsavik.apple.evsavik_mis.senses.event.AddChatActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddContentActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddProjActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddWorkActivity
import com.evsavik.apple.evsavik_mis.senses.event.SearchViewActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.AddMeetingActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The event screens: the add-content hub, search of tasks. */
class EventJobsTest : AppTest() {

    @Test
    fun addContentHub_opensEachAddScreen() {
        val main = login()
        shadowOf(main).clickMenuItem(R.id.add_content)
        val hub = follow(main)
        assertEquals(AddContentActivity::class.java, hub.javaClass)
        // Pairs each hub button with the activity class it must start. Only the started intent is
        // inspected, not a built activity, so the check compares class names.
        for ((button, screen) in listOf(R.id.add_work_btn to AddWorkActivity::class.java, R.id.add_chat_btn to AddChatActivity::class.java,
                R.id.add_meeting_btn to AddMeetingActivity::class.java, R.id.add_project_btn to AddProjActivity::class.java)) {
            click(hub, button)
            assertEquals(screen.name, shadowOf(hub).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun searchManagedTasks_openOne_andItStaysInHistory() {
        val main = login()
        val search = start(Intent(main, SearchViewActivity::class.java).putExtra(SEARCH_PURPOSE, SEARCH_MY_MANAGEMENT))
        val box = (search as AppCompatActivity).supportActionBar!!.customView.findViewById<EditText>(R.id.search_et) // the one box, in the toolbar
        // Typing waits until the search box is enabled, which the test takes as the lists having
        // loaded.
        waitUntil(what = "the lists") { box.isEnabled }
        box.setText("拜訪")
        val list = search.findViewById<ViewGroup>(R.id.search_recyclerview)
        waitUntil(what = "the result") { "客戶拜訪紀錄" in screenTexts(search) }
        // The search must filter, so a seeded task whose title lacks the typed keyword must be
        // gone from the screen.
        assertFalse("登入畫面設計" in screenTexts(search))
        (0 until list.childCount).map { list.getChildAt(it) }.first { "客戶拜訪紀錄" in texts(it) }.performClick()
        // Clicking the matching row must start the work detail screen.
        assertEquals(WorkDetailMainActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)

        // A fresh search screen with the same purpose must show the opened task without any
        // typing, which proves the visit was kept as history.
        val again = start(Intent(main, SearchViewActivity::class.java).putExtra(SEARCH_PURPOSE, SEARCH_MY_MANAGEMENT))
        waitUntil(what = "the history") { "客戶拜訪紀錄" in screenTexts(again) }
    }
}
