/*
 * Exercises the four pages of the Notice tab's ViewPager against the server's tables. Each test
 * selects a page with page and finds rows by their text with row and gone. It then acts on a row
 * by a click, by approve and deny buttons whose dialogs go through dialogClick and dialogType, or
 * by swipeAndDelete. Results are checked in the server rows that rows returns, and asCindy changes
 * the data from a second account while the screen stays open.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The four notice lists of the Notice tab: task, meeting, waiting for approval, other. */
class NoticeListsJobsTest : AppTest() {


    @Test
    fun taskNotices_openAcceptAndDeleteBySwipe_afterTheListChanged() {
        val main = login("amy@evsavik.example", "amy123")
        val list = page(main, 0, R.id.task_notice_recyclerview)
        // A width above zero shows the row has been laid out, which the column positions below
        // rely on.
        assertTrue(row(list, "API串接").findViewById<View>(R.id.task_row_item_tv).width > 0)
        val columns = listOf(R.id.task_row_item_tv, R.id.task_row_project_tv, R.id.task_row_content_tv, R.id.task_row_time_tv)
            .map { row(list, "API串接").findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }
        // zipWithNext pairs each visible column with the next one, so every column must end left
        // of where the next starts. Hidden columns were dropped first and don't count.
        assertTrue("the columns stand apart", columns.zipWithNext().all { (a, b) -> a.right < b.left })
        row(list, "API串接").performClick()
        assertEquals("2", next(main).getStringExtra("JI_ID"))
        // A progress report on job 2, posted from a second account, makes the server add a new
        // notice to this list.
        asCindy("/api/Job/SaveProgress?JI_ID=2&Subject=%E4%B8%B2%E6%8E%A5%E4%B8%80%E5%8D%8A&Progress=50")
        row(list, "首頁切版").findViewById<View>(R.id.approve_agree_btn).performClick()
        gone(list, "首頁切版")
        // Accepting the row marks job 4 as Confirm on the server, which ties that row to job 4.
        assertEquals("Confirm", rows("jobs", "JI_ID", "4")[0].get("Proj_Status").asString)
        // The new notice's id is read before the swipe, because afterwards its row can no longer
        // be found.
        val reported = rows("notices", "NotifyContext", "串接一半")[0].get("ND_ID").asString
        swipeAndDelete(list, row(list, "串接一半"))
        waitUntil(what = "the delete message") { ShadowToast.getTextOfLatestToast() == "Delete Successed" }
        assertTrue(notice(reported).isEmpty())
        // Only the swiped notice is removed; notice 2 keeps its single row.
        assertEquals(1, notice("2").size)
    }

    /** Cindy, on her own phone, calls the server (her progress report reaches amy as a new notice). */
    private fun asCindy(path: String) {
        // Sends an empty-body POST under mis.example with a Bearer header and returns the reply
        // body; use closes the response.
        fun post(url: String, token: String = "") = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("https://mis.example$url")
            .header("Authorization", "Bearer $token").post("".toRequestBody()).build()).execute().use { it.body!!.string() }
        // The login reply is the token inside JSON quotes, which are trimmed off before the token
        // signs the call to path.
        post(path, post("/api/Auth/login?email=cindy@evsavik.example&password=cindy123").trim('"'))
    }

    @Test
    fun taskNotices_declineNeedsAReason() {
        val main = login("amy@evsavik.example", "amy123")
        val list = page(main, 0, R.id.task_notice_recyclerview)
        row(list, "首頁切版").findViewById<View>(R.id.approve_deny_btn).performClick()
        // Sending before any reason is typed leaves the dialog open.
        dialogClick(R.id.send_btn)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        dialogType(R.id.deny_et, "時程太緊")
        dialogClick(R.id.send_btn)
        waitUntil(what = "the job declined") { rows("jobs", "JI_ID", "4")[0].get("Proj_Status").asString == "Reject" }
        // The typed reason is stored as the job's Interrupt_Reason.
        assertEquals("時程太緊", rows("jobs", "JI_ID", "4")[0].get("Interrupt_Reason").asString)
    }

    @Test
    fun meetingNotices_openAndDelete() {
        val main = login("amy@evsavik.example", "amy123")
        val list = page(main, 1, R.id.meeting_notice_recyclerview)
        row(list, "App改版週會").performClick()
        val info = next(main)
        assertTrue(info.component!!.className.endsWith("MeetingInfoActivity"))
        assertEquals("1", info.getStringExtra("MRB_ID"))
        assertTrue(row(list, "App改版週會").findViewById<View>(R.id.task_row_item_tv).width > 0)
        // Back in the delete dialog restores the row and keeps notice 3, so the same row can be
        // swiped again and confirmed.
        swipeAndDelete(list, row(list, "App改版週會"), R.id.btn_return)
        assertEquals(1, notice("3").size)
        swipeAndDelete(list, row(list, "App改版週會"))
        waitUntil(what = "notice 3 deleted") { notice("3").isEmpty() }
    }

    @Test
    fun formsWaitingForApproval_openApproveRejectWithAReason_andLoadMore() {
        val main = login("amy@evsavik.example", "amy123")
        val list = page(main, 2, R.id.wait_for_approve_recyclerview)
        row(list, "請購單").performClick()
        assertEquals("https://mis.example/files/form2.html", next(main).getStringExtra("APPROVAL_CONTENT"))
        row(list, "請假單").findViewById<View>(R.id.agree_btn).performClick()
        dialogType(R.id.comment_et, "同意")
        dialogClick(R.id.send_btn)
        waitUntil(what = "form 1 approved") { rows("forms", "FR_ID", "1")[0].get("Sign_Status").asString == "Approve" }
        gone(list, "請假單")
        row(list, "請購單").findViewById<View>(R.id.deny_btn).performClick()
        // Reset so the toast read next is the one raised by sending a rejection with no comment.
        ShadowToast.reset()
        dialogClick(R.id.send_btn)
        assertEquals(str(R.string.approval_comment), ShadowToast.getTextOfLatestToast())
        dialogType(R.id.deny_et, "預算不足")
        dialogClick(R.id.send_btn)
        waitUntil(what = "form 2 rejected") { rows("forms", "FR_ID", "2")[0].get("Sign_Status").asString == "Reject" }
        // The rejection reason lands in the form's SignCommand.
        assertEquals("預算不足", rows("forms", "FR_ID", "2")[0].get("SignCommand").asString)
        gone(list, "請購單")
        assertEquals(20, list.adapter!!.itemCount)
        list.scrollBy(0, 100000) // 21 forms wait: the list shows 20, scrolling to its end loads the next 20
        // Each poll runs tick and scrolls to the last item, so rows loaded by the previous scroll
        // come into view until the 21st form's text shows.
        waitUntil(what = "the 21st form") { tick(); list.scrollToPosition(list.adapter!!.itemCount - 1); texts(list).any { "12/21 加班兩小時" in it } }
    }

    @Test
    fun otherNotices_openAndDelete() {
        val main = login("amy@evsavik.example", "amy123")
        val list = page(main, 3, R.id.other_notice_recyclerview)
        row(list, "系統維護").performClick()
        val other = start(next(main))
        assertTrue(screenTexts(other).contains("12/31 晚上系統維護"))
        swipeAndDelete(list, row(list, "系統維護"))
        waitUntil(what = "notice 4 deleted") { notice("4").isEmpty() }
    }

    private fun page(main: Activity, n: Int, list: Int): RecyclerView {
        // ViewPager builds pages near the current one, so the list may not exist until its page is
        // selected; the wait covers that.
        main.findViewById<ViewPager>(R.id.notice_viewpager).currentItem = n
        waitUntil(what = "notice page $n") { main.findViewById<RecyclerView>(list) != null }
        return main.findViewById(list)
    }
    /** The list's row showing the text, once it shows. */
    private fun row(rv: RecyclerView, text: String): View {
        // Only attached children are searched, so the row must be on screen. The text may be any
        // part of any text in the row.
        var found: View? = null
        waitUntil(what = "a row with $text") {
            found = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.contains(text) } }; found != null
        }
        return found!!
    }
    /**
     * The mirror of row: it waits until no attached row holds the text.
     */
    private fun gone(rv: RecyclerView, text: String) =
        waitUntil(what = "$text gone") { (0 until rv.childCount).none { texts(rv.getChildAt(it)).any { t -> t.contains(text) } } }
    /** Swipes the row away (the list's ItemTouchHelper gets the swipe), then answers the delete dialog (Back brings the row back). */
    private fun swipeAndDelete(rv: RecyclerView, row: View, button: Int = R.id.btn_comfirm) {
        // An attached ItemTouchHelper registers itself as an item decoration, so it is found among
        // them; first throws if the list has none.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        // The callback is private in ItemTouchHelper, so reflection reads mCallback. Calling
        // onSwiped with LEFT skips the touch gesture and runs the list's own swipe handling.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(rv.getChildViewHolder(row), ItemTouchHelper.LEFT)
        // The button's root view is the dialog's, and it must carry the delete confirmation text
        // before the button is clicked.
        assertTrue(str(R.string.delete_notice_confirm) in texts(dialogView<View>(button).rootView))
        dialogClick(button)
    }
    private fun dialogClick(id: Int) = dialogView<View>(id).performClick()
    private fun dialogType(id: Int, text: String) = dialogView<EditText>(id).setText(text)
    /**
     * The server's notices rows with this ND_ID; the list is empty once the notice is deleted.
     */
    private fun notice(id: String) = rows("notices", "ND_ID", id)
}
