/*
 * Tests the chat tab and the chat detail screen. Other members act directly through eric() calls
 * to the chat server, and every check reads that server's state back. chatTab() logs in, shows the
 * chat tab and waits for the socket; openChat() builds on it and opens a dialog by name. After
 * those steps a test drives the screen and compares it with bodies(), dialog() or readers(), which
 * parse the server's JSON. The seeded data has two dialogs: group dialog 2 and a 1:1, dialog 1,
 * with ben. Dialog 2 starts with a message whose text the tests wait for as the sign that history
 * has loaded.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.evsavik.apple.evsavik_mis.senses.chat.ChatDetailActivity
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricFrom
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricTo
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import okhttp3.FormBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import android.view.inputmethod.EditorInfo

/** Chat jobs (Chat tab, ChatDetailActivity) as amy; ben acts through the Eric REST API. */
class ChatJobsTest : AppTest() {

    @Test
    fun chatList_unreadFirst_search_open_liveMessageUpdatesListAndBadge_retractedMessageLeavesTheRow() {
        val main = chatTab()
        val list = main.findViewById<ViewGroup>(R.id.chat_room_history)
        // The seed gives amy exactly two dialogs.
        waitUntil(what = "the dialogs") { list.childCount == 2 }
        assertEquals("行動App改版", name(list, 0)) // the unread group first
        assertEquals("陳大文", name(list, 1)) // a 1:1 is named after the other member, as the app names it
        val row = list.getChildAt(1)
        for (id in listOf(R.id.dialog_history_name_tv, R.id.dialog_history_last_message_tv, R.id.dialog_history_time_tv))
            // Each text on the row must be dark (luminance under 0.5).
            assertTrue("dark text on the light list", Color.luminance(row.findViewById<TextView>(id).currentTextColor) < 0.5f)
        // Amy has unread messages, so the chat item's badge must be up.
        assertTrue(badgeShown(main))

        // Ben posts to the 1:1 over REST. The reply's id is read back so the same message can be
        // revoked.
        val sent = JsonParser.parseString(eric("ben@evsavik.example", "00A002", "dialogs/1/messages", FormBody.Builder().add("messageBody", "晚上聚餐").build()))
        waitUntil(what = "the live message") { "晚上聚餐" in texts(list) }
        // The revoke takes an empty form body.
        eric("ben@evsavik.example", "00A002", "dialogs/1/messages/${sent.asJsonObject.get("id").asInt}/revoke", FormBody.Builder().build())
        comeBack(main)
        // The row stays; only the revoked text must drop out of it.
        waitUntil(what = "the row without the retracted message") { list.childCount == 2 && "晚上聚餐" !in texts(list) }

        val search = main.findViewById<TextView>(R.id.search_et)
        search.requestFocus(); search.text = "app"
        // "app" matches 行動App改版, so the filter ignores case.
        waitUntil(what = "the filter") { list.childCount == 1 && name(list, 0) == "行動App改版" }
        list.getChildAt(0).performClick()
        assertEquals(ChatDetailActivity::class.java, follow(main).javaClass)

        // ben sees the same 1:1 named after amy, and finds it by her name
        // amy logs out first (as the profile's log-out does), else the login screen logs her in again
        UserDataManager(main).saveUserPassword("password", "")
        // Ben's own login: from here on, screens and the list are his.
        val ben = login("ben@evsavik.example", "ben123")
        ben.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = R.id.chat_icon
        val his = ben.findViewById<ViewGroup>(R.id.chat_room_history)
        waitUntil(what = "ben's dialogs") { his.childCount == 2 }
        val hisSearch = ben.findViewById<TextView>(R.id.search_et).apply { requestFocus() }
        // his list now follows live socket updates, and one that lands rebuilds the whole list, so
        // the name is typed again while the list stands unfiltered
        waitUntil(what = "the 1:1 found by her name") {
            // Retypes the name only while the list stands unfiltered at two rows, so a rebuild
            // that lands mid-wait does not fail the test.
            if (his.childCount == 2) hisSearch.text = "王小美"
            his.childCount == 1 && name(his, 0) == "王小美"
        }
    }

    @Test
    fun deleteChatFromList() {
        val main = chatTab()
        val list = main.findViewById<ViewGroup>(R.id.chat_room_history)
        waitUntil(what = "the dialogs") { list.childCount == 2 }
        // A long press asks for confirmation, and the positive button deletes.
        list.getChildAt(1).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "the list without it") { list.childCount == 1 && name(list, 0) == "行動App改版" }
        // The server lists one dialog for amy afterwards, so the delete did not only change the
        // screen.
        assertEquals(1, JsonParser.parseString(eric("amy@evsavik.example", "00A001", "dialogs")).asJsonArray.size())
    }

    @Test
    fun chatDetail_history_readMarks_andLiveMessage() {
        val chat = openChat("行動App改版")
        waitUntil(what = "the history") { "API文件已更新" in screenTexts(chat) }
        // Opening the chat must record amy (user 3) as a reader of message 3.
        waitUntil(what = "the read mark") { readers(3).contains(3) }
        // Cindy posts to the open group, so the message can reach the screen only live.
        eric("cindy@evsavik.example", "00A003", "dialogs/2/messages", FormBody.Builder().add("messageBody", "下午開會").build())
        waitUntil(what = "the live message") { "下午開會" in screenTexts(chat) }
    }

    @Test
    fun firstLiveMessageOfAnEmptyChatShows() {
        // Ben creates an empty type-2 dialog with amy (user 3). It becomes the third dialog, id 3.
        eric("ben@evsavik.example", "00A002", "dialogs", FormBody.Builder().add("name", "午餐").add("type", "2").add("userIDs", "3").build())
        // Three dialogs are listed now, so openChat waits for that count.
        val chat = openChat("午餐", 3)
        eric("ben@evsavik.example", "00A002", "dialogs/3/messages", FormBody.Builder().add("messageBody", "吃什麼").build())
        waitUntil(what = "the first message") { "吃什麼" in screenTexts(chat) }
    }

    @Test
    fun sendText_replyToIt_copyIt_andRetractIt() {
        val chat = openChat("行動App改版")
        waitUntil(what = "the history") { "API文件已更新" in screenTexts(chat) }
        type(chat, R.id.input_text, "   ")
        // A whitespace-only send must post nothing; the check at the end of this step shows only
        // 收到 above the seed.
        click(chat, R.id.send_msg_btn)
        type(chat, R.id.input_text, "收到")
        click(chat, R.id.send_msg_btn)
        waitUntil(what = "my message") { "收到" in screenTexts(chat) }
        // The server lists messages newest first, so the two newest are the new one and then the
        // seed.
        assertEquals(listOf("收到", "API文件已更新"), bodies(2).map { it.get("body").asString })

        menu(chat, "收到", R.id.copy_message)
        assertEquals("收到", chat.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menu(chat, "收到", R.id.reply)
        type(chat, R.id.input_text, "明天給你")
        click(chat, R.id.send_msg_btn)
        waitUntil(what = "the reply") { "明天給你" in screenTexts(chat) }
        // The reply carries the quoted message in parent_node.
        assertEquals("收到", bodies(2)[0].getAsJsonObject("parent_node").get("body").asString)
        // Tapping the quote block inside the reply must mark the quoted row.
        row(chat.findViewById(R.id.chat_message_recyclerview), "明天給你").findViewById<View>(R.id.chat_to_reply_block).performClick()
        val adapter = (chat as ChatDetailActivity).messageAdapter
        val quoted = (0 until adapter.itemCount).map { adapter.getItem(it) }.first { (it as? ChatEricTo)?.message?.body == "收到" }
        // Reads the private toggleShake field by reflection, because the row has no public shake
        // state.
        assertTrue("the quoted row shakes", ChatEricTo::class.java.getDeclaredField("toggleShake").apply { isAccessible = true }.getBoolean(quoted))

        menu(chat, "收到", R.id.retract)
        // Newest first, index 1 is 收到, now that the reply sits above it.
        waitUntil(what = "the retraction") { !bodies(2)[1].get("revoke_at").isJsonNull }
        // The notice is the sender's name, a space, and the retract string.
        waitUntil(what = "the retract notice") { "王小美 " + chat.getString(R.string.message_retract) in screenTexts(chat) }
    }

    @Test
    fun readDetail_andSearchInChat() {
        val chat = openChat("行動App改版")
        waitUntil(what = "the history") { "API文件已更新" in screenTexts(chat) }
        type(chat, R.id.input_text, "OK ok OK")
        click(chat, R.id.send_msg_btn)
        waitUntil(what = "my message") { "OK ok OK" in screenTexts(chat) }
        // Ben marks message 4 read, the id taken as the one amy just sent; the read label then
        // fills in.
        eric("ben@evsavik.example", "00A002", "dialogs/2/messages/4/read", FormBody.Builder().build())
        waitUntil(what = "the read label") { chat.findViewById<TextView>(R.id.read_message).text.isNotEmpty() }
        click(chat, R.id.read_message)
        val read = follow(chat)
        waitUntil(what = "the readers") { "陳大文" in screenTexts(read) }

        shadowOf(chat).clickMenuItem(R.id.tools_down)
        click(chat, R.id.card_search)
        type(chat, R.id.search_et, "API")
        // "API" occurs once in this chat, so the counter reads 1 / 1.
        waitUntil(what = "the match count") { "1 / 1" in screenTexts(chat) }
        val up = chat.findViewById<TextView>(R.id.navi_up) // one match: no way up or down
        assertTrue(!up.isEnabled && up.text == chat.getString(R.string.chat_search_up))
        // Captures the arrow while disabled and again after enabling it; the two images must
        // differ.
        val disabled = shot(up); up.isEnabled = true
        assertTrue("a disabled arrow looks disabled", !disabled.sameAs(shot(up)) && reads(up))
    }

    @Test
    fun sendPhotoAndFile_andOpenThem() {
        val chat = openChat("行動App改版")
        waitUntil(what = "the history") { "API文件已更新" in screenTexts(chat) }
        click(chat, R.id.add_attechment)
        // The attach, camera, gallery and file buttons show their labels in that order.
        assertEquals("each button says what it does", listOf(R.string.chat_attach, R.string.chat_camera, R.string.chat_gallery, R.string.chat_file).map { chat.getString(it) },
            listOf(R.id.add_attechment, R.id.camera_btn, R.id.gallery_btn, R.id.file_btn).map { chat.findViewById<TextView>(it).text.toString() })
        assertTrue(listOf(R.id.camera_btn, R.id.gallery_btn, R.id.file_btn).all { reads(chat.findViewById(it)) })
        click(chat, R.id.camera_btn)
        returnResult(chat, follow(chat))
        // tick() runs inside the wait, so the upload and layout can move forward between checks.
        waitUntil(what = "my photo's thumbnail") { tick(); chat.findViewById<View>(R.id.chat_to_imageview)?.let { it.width > 0 && it.height > 0 } == true }
        chat.findViewById<View>(R.id.chat_to_imageview).performClick()
        waitUntil(what = "the photo view") { (chat as AppCompatActivity).supportFragmentManager.findFragmentByTag("PhotoDisplayDialogFragment")?.isVisible == true }

        click(chat, R.id.file_btn)
        val files = follow(chat)
        // A file is picked first, and then the upload item sends it.
        shadowOf(files).clickMenuItem(R.id.pickFile)
        returnResult(files, follow(files))
        shadowOf(files).clickMenuItem(R.id.upload)
        waitUntil(what = "the upload") { files.isFinishing }
        returnResult(chat, files)
        // Newest first: the PDF just sent, then the camera photo before it.
        val (pdf, png) = bodies(2).take(2).map { it.getAsJsonArray("attachments")[0].asJsonObject }
        assertEquals(listOf("picked.pdf", "application/pdf", "image/png"), listOf(pdf.get("name").asString, pdf.get("mime_type").asString, png.get("mime_type").asString))
        clickText(chat, "picked.pdf")
        // Tapping the file's name starts an activity whose data is the server path of the
        // attachment.
        assertEquals(pdf.get("path").asString, shadowOf(chat).nextStartedActivity.dataString)
    }

    @Test
    fun forwardMessageToAnotherChat() {
        val chat = openChat("行動App改版")
        waitUntil(what = "the history") { "API文件已更新" in screenTexts(chat) }
        menu(chat, "API文件已更新", R.id.transfer)
        val transfer = follow(chat)
        click(transfer, R.id.find_chatroom_btn)
        val pick = follow(transfer)
        val list = pick.findViewById<ViewGroup>(R.id.add_chat_dialog_list_recyclerview)
        // The picker lists the one chat other than this group.
        waitUntil(what = "the other chat") { list.childCount == 1 }
        pick.findViewById<TextView>(R.id.search_et).apply { requestFocus(); text = "陳大" }
        waitUntil(what = "the search's match") { tick(); list.childCount == 1 }
        list.getChildAt(0).performClick()
        val chips = pick.findViewById<ViewGroup>(R.id.add_chat_dialog_choosed_recyclerview)
        // The chip must be laid out with a width of at least 1 and less than the strip's.
        waitUntil(what = "the chip") { tick(); chips.childCount == 1 && chips.getChildAt(0).width in 1 until chips.width }
        shadowOf(pick).clickMenuItem(R.id.task_complete)
        returnResult(transfer, pick)
        shadowOf(transfer).clickMenuItem(R.id.task_complete)
        waitUntil(what = "the forward") { transfer.isFinishing }
        returnResult(chat, transfer)
        // After a forward, the chat shows its transfer bar.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.transfer_bar).visibility)
        // The newest message in dialog 1 is the copy, sent as amy (user 3).
        assertEquals(listOf("API文件已更新", "3"), listOf("body", "user_id").map { bodies(1)[0].get(it).asString })
    }

    @Test
    fun groupMembers_addOne() {
        val chat = openChat("行動App改版")
        val people = members(chat)
        click(people, R.id.add_member_btn)
        val add = follow(people)
        click(add, R.id.findpeople_btn)
        val chooser = follow(add)
        type(chooser, R.id.search_et, "黃怡君")
        chooser.findViewById<TextView>(R.id.search_et).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = chooser.findViewById<ViewGroup>(R.id.member_list)
        waitUntil(what = "the search result") { "黃怡君" in texts(list) }
        row(list, "黃怡君").performClick()
        shadowOf(chooser).clickMenuItem(R.id.task_complete)
        returnResult(add, chooser)
        shadowOf(add).clickMenuItem(R.id.task_complete)
        returnResult(people, add)
        waitUntil(what = "the members saved") { people.isFinishing }
        returnResult(chat, people)
        // The title counts members, so a fourth one makes (4).
        waitUntil(what = "the new title") { "行動App改版(4)" in screenTexts(chat) }
        historyOnce(chat)
        // historyOnce() runs first so no reload is still in flight. The server then holds users 3
        // to 6.
        assertEquals(listOf(3, 4, 5, 6), dialog(2).getAsJsonArray("occupant").map { it.asJsonObject.get("user_id").asInt }.sorted())
    }

    @Test
    fun groupMembers_theOwnerRemovesOne_foundBySearchInEditMode() {
        val chat = openChat("行動App改版")
        val people = members(chat)
        // The edit action is visible only to the group's owner, which is amy here.
        assertTrue("the owner's edit action", shadowOf(people).optionsMenu.findItem(R.id.edit_group_member).isVisible)
        shadowOf(people).clickMenuItem(R.id.edit_group_member)
        val list = people.findViewById<ViewGroup>(R.id.member_recyclerview)
        type(people, R.id.search_et_group, "林")
        // The search filters in edit mode; "林" keeps 林欣怡 and drops 陳大文.
        waitUntil(what = "the one match") { tick(); "林欣怡" in texts(list) && "陳大文" !in texts(list) }
        // Clearing the search must restore every member before the pick.
        type(people, R.id.search_et_group, "")
        waitUntil(what = "every member again") { tick(); "陳大文" in texts(list) }
        row(list, "林欣怡").performClick()
        shadowOf(people).clickMenuItem(R.id.edit_group_member) // remove(1)
        waitUntil(what = "the members saved") { people.isFinishing }
        returnResult(chat, people)
        waitUntil(what = "the new title") { "行動App改版(2)" in screenTexts(chat) }
        // Two occupants remain: amy (3) and user 4.
        assertEquals(listOf(3, 4), dialog(2).getAsJsonArray("occupant").map { it.asJsonObject.get("user_id").asInt }.sorted())
    }

    @Test
    fun groupSettings_rename_picture_thenLeave() {
        val chat = openChat("行動App改版")
        shadowOf(chat).clickMenuItem(R.id.tools_down)
        click(chat, R.id.card_setting)
        val setting = follow(chat)
        type(setting, R.id.dialogname_et, "App二期")
        // The IME send action submits the new name.
        setting.findViewById<TextView>(R.id.dialogname_et).onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitUntil(what = "the rename") { dialog(2).get("name").asString == "App二期" }
        popupPick(setting, R.id.edit_picture, "Camera")
        returnResult(setting, follow(setting))
        // Changing the picture posts a notice message into the group.
        waitUntil(what = "the picture's notice") { bodies(2).any { it.get("body").asString.endsWith("更改了群組圖片") } }
        assertTrue(dialog(2).get("photo").asString.endsWith(".png"))
        val avatar = setting.findViewById<ImageView>(R.id.avatar)
        val shown = avatar.drawable
        // The gallery path reads storage, so the permission is granted before it is picked.
        shadowOf(setting.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        popupPick(setting, R.id.edit_picture, "Gallery")
        returnResult(setting, follow(setting))
        // The gallery pick must replace the avatar's drawable object.
        assertNotSame("the picked picture shows", shown, avatar.drawable)
        // Leaving the settings screen hands its result back, and the chat then shows the new name.
        setting.onBackPressed()
        returnResult(chat, setting)
        waitUntil(what = "the new title") { "App二期(3)" in screenTexts(chat) }
        historyOnce(chat)

        click(chat, R.id.card_quit)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "the chat closed") { chat.isFinishing }
        // Amy (3) has left; users 4 and 5 remain.
        assertEquals(listOf(4, 5), dialog(2).getAsJsonArray("occupant").map { it.asJsonObject.get("user_id").asInt })
        // The newest message is the leave notice, naming amy.
        assertTrue(bodies(2)[0].get("body").asString.endsWith("-Leave- 王小美 退出群組"))
    }

    /** The seeded message is in the chat's list once, after every reload has answered. */
    private fun historyOnce(chat: Activity) {
        // The count looks only at incoming (ChatEricFrom) rows holding the seeded text.
        val adapter = (chat as ChatDetailActivity).messageAdapter
        fun count() = (0 until adapter.itemCount).count { (adapter.getItem(it) as? ChatEricFrom)?.message?.body == "API文件已更新" }
        waitUntil(what = "the history") { count() > 0 }
        // Waits a second and ticks, so a late reload can land. A duplicate would then show as a
        // count above 1.
        Thread.sleep(1000); tick()
        assertEquals(1, count())
    }

    /** A dialog as the server holds it now (as ben). */
    private fun dialog(id: Int) = JsonParser.parseString(eric("ben@evsavik.example", "00A002", "dialogs/$id")).asJsonObject

    /** Long-presses the text row and picks an item of its popup menu. */
    private fun menu(chat: Activity, text: String, item: Int) {
        // Searches the view tree depth first and returns the first TextView whose text equals the
        // given text exactly.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Fails with a null pointer if no view shows the text.
        find(chat.window.decorView)!!.performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener directly with the wanted item.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        // Runs the work the menu item posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the group's member screen from its chat, once it lists the three members. */
    private fun members(chat: Activity): Activity {
        shadowOf(chat).clickMenuItem(R.id.tools_down)
        click(chat, R.id.card_people)
        val people = follow(chat)
        // Waits for the three seeded members' names before the caller acts.
        waitUntil(what = "the members") { screenTexts(people).containsAll(listOf("王小美", "陳大文", "林欣怡")) }
        return people
    }

    private fun chatTab(): MainActivity {
        val main = login() as MainActivity
        // Selecting the chat item makes its tab current.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = R.id.chat_icon
        // live messages reach only a subscribed socket: its subscribe goes out as it connects
        waitUntil(what = "the socket") { (main.application as com.evsavik.apple.evsavik_mis.MainApplication).getSocket().connected() }
        // Gives the subscribe sent on connect time to go out before any message is posted.
        Thread.sleep(300)
        return main
    }

    private fun openChat(name: String, dialogs: Int = 2): Activity {
        val main = chatTab()
        val list = main.findViewById<ViewGroup>(R.id.chat_room_history)
        // The caller passes how many dialogs to wait for when it has added one.
        waitUntil(what = "the dialogs") { list.childCount == dialogs }
        (0 until list.childCount).map { list.getChildAt(it) }.first { name in texts(it) }.performClick()
        return follow(main)
    }

    private fun name(list: ViewGroup, i: Int) = list.getChildAt(i).findViewById<TextView>(R.id.dialog_history_name_tv).text.toString()

    private fun badgeShown(main: MainActivity) =
        ((main.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).getChildAt(0) as ViewGroup).getChildAt(3) as BottomNavigationItemView).childCount > 2

    /** The server's messages of a dialog, newest first (as ben, a member of both seeded dialogs). */
    private fun bodies(dialog: Int) =
        (JsonParser.parseString(eric("ben@evsavik.example", "00A002", "dialogs/$dialog/messages")) as JsonArray).map { it.asJsonObject }

    /**
     * Lists the user ids in the read array of the given message in dialog 2.
     */
    private fun readers(message: Int) = bodies(2).first { it.get("id").asInt == message }
        .getAsJsonArray("read").map { it.asJsonObject.get("user_id").asInt }
}
