package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.evsavik.apple.evsavik_mis.senses.chat.ChatDetailActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import okhttp3.FormBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import androidx.appcompat.app.AlertDialog

/** Chat jobs (Chat tab, ChatDetailActivity) as amy; ben acts through the Eric REST API. */
class ChatJobsTest : AppTest() {

    @Test
    fun chatList_unreadFirst_search_open_andLiveMessageUpdatesListAndBadge() {
        val main = chatTab()
        val list = main.findViewById<ViewGroup>(R.id.chat_room_history)
        waitUntil(what = "the dialogs") { list.childCount == 2 }
        assertEquals("行動App改版", name(list, 0)) // the unread group first
        assertTrue(badgeShown(main))

        eric("ben@evsavik.example", "00A002", "dialogs/1/messages", FormBody.Builder().add("messageBody", "晚上聚餐").build())
        waitUntil(what = "the live message") { "晚上聚餐" in texts(list) }

        val search = main.findViewById<TextView>(R.id.search_et)
        search.requestFocus(); search.text = "app"
        waitUntil(what = "the filter") { list.childCount == 1 && name(list, 0) == "行動App改版" }
        list.getChildAt(0).performClick()
        assertEquals(ChatDetailActivity::class.java, follow(main).javaClass)
    }

    @Test
    fun deleteChatFromList() {
        val main = chatTab()
        val list = main.findViewById<ViewGroup>(R.id.chat_room_history)
        waitUntil(what = "the dialogs") { list.childCount == 2 }
        list.getChildAt(1).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "the list without it") { list.childCount == 1 && name(list, 0) == "行動App改版" }
        assertEquals(1, JsonParser.parseString(eric("amy@evsavik.example", "00A001", "dialogs")).asJsonArray.size())
    }

    @Test
    fun chatDetail_history_readMarks_andLiveMessage() {
        val chat = openChat("行動App改版")
        waitUntil(what = "the history") { "API文件已更新" in screenTexts(chat) }
        waitUntil(what = "the read mark") { readers(3).contains(3) }
        eric("cindy@evsavik.example", "00A003", "dialogs/2/messages", FormBody.Builder().add("messageBody", "下午開會").build())
        waitUntil(what = "the live message") { "下午開會" in screenTexts(chat) }
    }

    @Test
    fun sendText_replyToIt_copyIt_andRetractIt() {
        val chat = openChat("行動App改版")
        waitUntil(what = "the history") { "API文件已更新" in screenTexts(chat) }
        type(chat, R.id.input_text, "   ")
        click(chat, R.id.send_msg_btn)
        type(chat, R.id.input_text, "收到")
        click(chat, R.id.send_msg_btn)
        waitUntil(what = "my message") { "收到" in screenTexts(chat) }
        assertEquals(listOf("收到", "API文件已更新"), bodies(2).map { it.get("body").asString })

        menu(chat, "收到", R.id.copy_message)
        assertEquals("收到", chat.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menu(chat, "收到", R.id.reply)
        type(chat, R.id.input_text, "明天給你")
        click(chat, R.id.send_msg_btn)
        waitUntil(what = "the reply") { "明天給你" in screenTexts(chat) }
        assertEquals("收到", bodies(2)[0].getAsJsonObject("parent_node").get("body").asString)

        menu(chat, "收到", R.id.retract)
        waitUntil(what = "the retraction") { !bodies(2)[1].get("revoke_at").isJsonNull }
        waitUntil(what = "the retract notice") { "王小美 " + chat.getString(R.string.message_retract) in screenTexts(chat) }
    }

    @Test
    fun readDetail_andSearchInChat() {
        val chat = openChat("行動App改版")
        waitUntil(what = "the history") { "API文件已更新" in screenTexts(chat) }
        type(chat, R.id.input_text, "OK ok OK")
        click(chat, R.id.send_msg_btn)
        waitUntil(what = "my message") { "OK ok OK" in screenTexts(chat) }
        eric("ben@evsavik.example", "00A002", "dialogs/2/messages/4/read", FormBody.Builder().build())
        waitUntil(what = "the read label") { chat.findViewById<TextView>(R.id.read_message).text.isNotEmpty() }
        click(chat, R.id.read_message)
        val read = follow(chat)
        waitUntil(what = "the readers") { "陳大文" in screenTexts(read) }

        shadowOf(chat).clickMenuItem(R.id.tools_down)
        click(chat, R.id.card_search)
        type(chat, R.id.search_et, "API")
        waitUntil(what = "the match count") { "1 / 1" in screenTexts(chat) }
    }

    /** Long-presses the text row and picks an item of its popup menu. */
    private fun menu(chat: Activity, text: String, item: Int) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(chat.window.decorView)!!.performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun chatTab(): MainActivity {
        val main = login() as MainActivity
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = R.id.chat_icon
        return main
    }

    private fun openChat(name: String): Activity {
        val main = chatTab()
        val list = main.findViewById<ViewGroup>(R.id.chat_room_history)
        waitUntil(what = "the dialogs") { list.childCount == 2 }
        (0 until list.childCount).map { list.getChildAt(it) }.first { name in texts(it) }.performClick()
        return follow(main)
    }

    private fun name(list: ViewGroup, i: Int) = list.getChildAt(i).findViewById<TextView>(R.id.dialog_history_name_tv).text.toString()

    private fun badgeShown(main: MainActivity) =
        ((main.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).getChildAt(0) as ViewGroup).getChildAt(3) as BottomNavigationItemView).childCount > 2

    /** The server's messages of a dialog, newest first (as ben, a member of both seeded dialogs). */
    private fun bodies(dialog: Int) =
        (JsonParser.parseString(eric("ben@evsavik.example", "00A002", "dialogs/$dialog/messages")) as JsonArray).map { it.asJsonObject }

    private fun readers(message: Int) = bodies(2).first { it.get("id").asInt == message }
        .getAsJsonArray("read").map { it.asJsonObject.get("user_id").asInt }
}
