/*
 * Drives chat creation through the app's screens and checks the dialogs stored on the server. A
 * group is built by picking two employees of one department in the chooser. The chooser's result
 * goes back to the add-chat screen, which then opens the chat. A later add-chat screen lists
 * recent contacts. One contact can be removed there, and a single pick opens the one-to-one chat
 * instead of the group.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Chat jobs beside the chat screen itself: new chats through the employee picker, group members and settings. */
class NewChatAndGroupJobsTest : AppTest() {

    @Test
    fun newGroupChat_throughPicker_thenRecentContactReopensOneToOne() {
        val main = login()
        val add = addChat(main)
        click(add, R.id.findpeople_btn)
        val chooser = follow(add)
        pickDepartment(chooser, "資訊部")
        val list = chooser.findViewById<ViewGroup>(R.id.member_list)
        waitUntil(what = "the department") { "林欣怡" in texts(list) }
        row(list, "陳大文").performClick()
        row(list, "林欣怡").performClick()
        shadowOf(chooser).clickMenuItem(R.id.task_complete)
        returnResult(add, chooser)
        val chat = follow(backTo(main, add))
        waitUntil(what = "the new chat's title") { "王小美, 陳大文, 林欣怡(3)" in screenTexts(chat) }
        val dialog = JsonParser.parseString(eric("ben@evsavik.example", "00A002", "dialogs")).asJsonArray.map { it.asJsonObject }
            .first { it.get("name").asString == "王小美,陳大文,林欣怡" }
        // Occupant ids are sorted, so the order the server lists them in does not matter, and
        // exactly these three must be present.
        assertEquals(listOf(3, 4, 5), dialog.getAsJsonArray("occupant").map { it.asJsonObject.get("user_id").asInt }.sorted())

        val again = addChat(main)
        val recent = again.findViewById<ViewGroup>(R.id.add_chat_list_recyclerview)
        waitUntil(what = "the recent contacts") { "陳大文" in texts(recent) && "林欣怡" in texts(recent) }
        row(recent, "林欣怡").findViewById<View>(R.id.clear_button).performClick()
        waitUntil(what = "the contact removed") { "林欣怡" !in texts(recent) }
        row(recent, "陳大文").performClick()
        shadowOf(again).clickMenuItem(R.id.task_complete)
        val private = follow(backTo(main, again))
        waitUntil(what = "our one-to-one chat") { "月報記得週五前交喔" in screenTexts(private) }
        // The group's title must not show, which proves the single pick did not reopen the group.
        assertFalse("王小美, 陳大文, 林欣怡(3)" in screenTexts(private))
    }

    /**
     * Opens the add-content hub from the main menu, then its add-chat button, and returns the
     * add-chat activity that follow yields.
     */
    private fun addChat(main: Activity): Activity {
        shadowOf(main).clickMenuItem(R.id.add_content)
        val hub = follow(main)
        click(hub, R.id.add_chat_btn)
        return follow(hub)
    }
}
