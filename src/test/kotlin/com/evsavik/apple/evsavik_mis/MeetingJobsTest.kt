/*
 * Robolectric tests of the meeting screens. They cover the meeting tab's two lists and their
 * paging, the info screen with editing and cancelling a booking, and writing minutes with a draft
 * and a file. They also cover work assigned at a meeting and the day's room occupancy on the
 * add-meeting screen. Data is seeded through post() calls to the booking and job endpoints, and
 * results are checked on screen and in the server's tables through row() and rows(). Several tests
 * recreate an activity after moving its view pager, so the rebuilt pages must come back on the
 * page that was shown.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.content.Intent
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.xwray.groupie.GroupAdapter
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.model.MeetingListItem
import com.evsavik.apple.evsavik_mis.senses.meeting.CancelMeetingActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.CreateMeetingRecordActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingDetailActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingInfoActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MeetingJobsTest : PickerAreaJobsTest() {

    /**
     * Starts the info screen for one booking id from the application context. It returns the
     * screen only after the given subject shows, so callers can read the loaded page at once.
     */
    private fun info(id: String, subject: String): Activity =
        start(Intent(RuntimeEnvironment.getApplication(), MeetingInfoActivity::class.java).putExtra(MRB_ID, id)).also { waitText(it, subject) }

    @Test
    fun meetingTab_meetingsByStatus_andMyBookings() {
        val main = login()
        // Seeds twenty bookings on consecutive days: `it` runs 0 to 19, which gives days 10 to 29
        // of one month, all valid dates, with subjects suffixed 0 to 19.
        repeat(20) { post("Meeting/SaveBookingData?MRB_ID=0&MR_ID=2&PurposeNO=Meeting&Purpose=會議&StartDate=2029/01/${it + 10}&StartTime=09:00&EndTime=10:00" +
            "&Chairman_Account=amy&Chairman_Name=王小美&Chairman_Company=YD&Recorder_Account=amy&Recorder_Name=王小美&Recorder_Company=YD&Meeting_Subject=例會$it") }
        tab(main, R.id.meeting_icon)
        waitText(main, "App改版週會"); settled()
        // both lists load their next page; open a meeting and come back: they load again with the same rows
        val lists = listOf(R.id.my_meeting_recyclerview, R.id.my_booking_recyclerview).map { main.findViewById<RecyclerView>(it) }
        // Scrolls each list far past its end until the first seeded booking appears, which proves
        // the next page loaded. The inner waitUntil lets the scroll's loading run between tries.
        lists.forEach { rv -> waitUntil(what = "the next page") { rv.scrollBy(0, 100000); waitUntil { true }; texts(rv).contains("例會0") } }
        // Reads items from the adapter rather than from the views, so rows scrolled off screen
        // still count.
        fun items(rv: RecyclerView) = (rv.adapter as GroupAdapter<*>).let { ga -> (0 until ga.itemCount).map { ga.getItem(it) } }
        fun meetings() = lists.map { rv -> items(rv).filterIsInstance<MeetingListItem>().map { it.item.MRB_ID } }
        // Keeps the first item objects for an identity check. After the return, a different object
        // at position 0 shows that the list was rebuilt, even when its ids are the same.
        val firsts = lists.map { items(it)[0] }; val shown = meetings()
        clickRow(main, "例會0"); next(main); comeBack(main)
        waitUntil(what = "the lists loaded again") { lists.indices.all { items(lists[it])[0] !== firsts[it] } }
        // The reloaded lists must hold the same booking ids in the same order, so the paged rows
        // are neither lost nor doubled.
        assertEquals(shown, meetings())
        assertTrue(screenTexts(main).none { "季度檢討" in it })
        // Status position 1 brings in a meeting that the default status hides. Clicking its row
        // must open booking id 2.
        main.findViewById<Spinner>(R.id.my_meeting_spinner).setSelection(1)
        clickRow(main, "季度檢討")
        assertEquals("2", next(main).getStringExtra(MRB_ID))
        // Moves to the bookings page before setting that page's own spinner.
        main.findViewById<ViewPager>(R.id.meeting_viewpager).currentItem = 1
        settled()
        main.findViewById<Spinner>(R.id.my_booking_spinner).setSelection(2)
        waitText(main, "新人訓練")
    }

    @Test
    fun meetingInfo_andEditTheBooking() {
        login()
        val i = info("1", "App改版週會")
        waitText(i, "林欣怡")
        assertTrue(!shadowOf(i).optionsMenu.findItem(R.id.edit_meeting_record).isVisible) // not started, no minutes
        menu(i, R.id.edit_meeting)
        val d = follow(i)
        assertTrue(d is MeetingDetailActivity)
        waitUntil(what = "the form") { menuEnabled(d, R.id.task_complete) }
        type(d, R.id.meetingname_et, "App改版週會(改)")
        val rooms = d.findViewById<RecyclerView>(R.id.meeting_room_recyclerView)
        rooms.getChildAt(0).performClick(); pickRoom(1) // the booking's room 101, changed to the Board Room
        // The picked room must replace the booking's old room, and the add-room row must stay
        // last.
        assertEquals(listOf("YD \u2219 201", d.getString(R.string.add_meeting_room_row)), texts(rooms))
        assertTrue("the rooms and the form's values read", (0 until rooms.childCount).all { reads(rooms.getChildAt(it)) } &&
            listOf(R.id.type_btn, R.id.cdate_tv, R.id.host_tv, R.id.recorder_tv).all { reads(d.findViewById(it)) })
        menu(d, R.id.task_complete)
        waitText(backTo(main, d), "App改版週會(改)")
        // The server row must hold both the new subject and the id of the newly picked room, 2.
        assertEquals("App改版週會(改)", row("meetings", "MRB_ID", "1").s("Meeting_Subject")); assertEquals("2", row("meetings", "MRB_ID", "1").s("MR_ID"))
    }

    @Test
    fun cancelMeeting_withReason() {
        login()
        val i = info("1", "App改版週會")
        menu(i, R.id.cancel_meeting)
        val c = follow(i)
        assertTrue(c is CancelMeetingActivity)
        // The confirm action stays disabled until a reason is typed.
        assertTrue(!menuEnabled(c, R.id.task_complete))
        type(c, R.id.content_et, "改期")
        menu(c, R.id.task_complete)
        // Saving asks for confirmation in a dialog, and its red button sends the cancel.
        clickDialog(R.id.btn_comfirm_red)
        finished(c)
        val m = row("meetings", "MRB_ID", "1")
        // The booking row stays in the table, with Meeting_Cancel set to 1 and the typed reason
        // kept.
        assertEquals("1", m.s("Meeting_Cancel")); assertEquals("改期", m.s("CancelReason"))
    }

    @Test
    fun writeMeetingRecord_withFiles() {
        login()
        // Seeds a booking with no attendees. post() answers with the new booking's id, and every
        // later lookup uses that id.
        val id = post("Meeting/SaveBookingData?MRB_ID=0&MR_ID=2&PurposeNO=Meeting&Purpose=會議&StartDate=2026/12/17&StartTime=09:00&EndTime=10:00" +
            "&Chairman_Account=ben&Chairman_Name=陳大文&Chairman_Company=YD&Recorder_Account=amy&Recorder_Name=王小美&Recorder_Company=YD" +
            "&Conferee=&Conferee_Outsite=&Meeting_Subject=晨會&Proj_ID=0")
        val shown = info(id, "晨會")
        // Moves to the second page before recreating, so the rebuilt activity must show the record
        // button of that page.
        shown.findViewById<ViewPager>(R.id.meeting_info_viewpager).currentItem = 1
        val i = recreate(shown) // a rotation: the system builds the pages again
        waitUntil(what = "the record button") { i.findViewById<android.view.View>(R.id.add_record_btn)?.isShown == true }
        click(i, R.id.add_record_btn)
        val r = follow(i)
        assertTrue(r is CreateMeetingRecordActivity)
        waitText(r, "陳大文")
        type(r, R.id.content_et2, "決議:下週上線")
        clickRow(r, "+ Add participant"); choose(r, 0, "林欣怡") // a meeting with no attendees takes one in its minutes
        click(r, R.id.file_tv); pickFiles(r, "a.txt")
        menu(r, R.id.task_complete)
        // Saving as a draft leads back to the meeting, which then lists the draft under its
        // last-edit label.
        popup(R.id.save_draft)
        val drafted = follow(r) // the meeting again, on its draft
        waitText(drafted, drafted.getString(R.string.last_edit_time))
        val i2 = recreate(drafted) // rotated, then the draft sent
        clickRow(i2, i2.getString(R.string.last_edit_time))
        // Reopening the draft must bring back the participant added before it was saved.
        val r2 = start(next(i2))
        waitText(r2, "林欣怡")
        menu(r2, R.id.task_complete); popup(R.id.send_meeting_minutes)
        // Waits for the first record of this booking to read Save in SaveStatus before checking
        // its other fields.
        waitUntil(what = "the record sent") { rows("records", "MRB_ID", id).firstOrNull()?.get("SaveStatus")?.asString == "Save" }
        val rec = row("records", "MRB_ID", id)
        // The minutes text, the original file name and the added participant must all reach the
        // server record.
        assertEquals("決議:下週上線", rec.s("MeetingContext")); assertEquals("a.txt", rec.s("AttFileName_Ori")); assertTrue("林欣怡" in rec.s("Temporary_Conferee"))
    }

    @Test
    fun workAssignedAtMeeting_opensTheWork() {
        login()
        // Seeds a job on booking 2 for another account. Its work page must list the assignee by
        // name with the accepted label.
        post("Job/SaveMeetingJob?JI_ID=0&MRB_ID=2&Item_Name=季報整理&Response_Account=cindy&Response_Company=YD&PrelimDate_S=2026/12/20&PrelimDate_E=2026/12/30")
        val shown = info("2", "季度檢討")
        // Page 2 of the info pager holds the meeting's work list.
        shown.findViewById<ViewPager>(R.id.meeting_info_viewpager).currentItem = 2
        val i = recreate(shown) // a rotation: the record and work pages are built again
        waitText(i, "林欣怡 " + i.getString(R.string.work_accepted)) // the assignee by name
        clickRow(i, "季報整理")
        val w = start(next(i))
        assertTrue(w is WorkDetailMainActivity)
        waitText(w, "季報整理")
    }

    @Test
    fun roomOccupancyOfTheDay_opensTheBooking() {
        login()
        // Formats today's date as the booking endpoint takes it, so both seeded bookings fall on
        // the day the screen opens to.
        val today = java.text.SimpleDateFormat("yyyy/MM/dd").format(java.util.Date())
        post("Meeting/SaveBookingData?MRB_ID=0&MR_ID=1&PurposeNO=Interview&Purpose=面試&StartDate=$today&StartTime=20:00&EndTime=21:00" +
            "&Chairman_Account=amy&Chairman_Name=王小美&Chairman_Company=YD&Recorder_Account=amy&Recorder_Name=王小美&Recorder_Company=YD" +
            "&Conferee=&Conferee_Outsite=&Meeting_Subject=面談&Proj_ID=0")
        post("Meeting/SaveBookingData?MRB_ID=0&MR_ID=2&PurposeNO=Meeting&Purpose=會議&StartDate=$today&StartTime=07:00&EndTime=08:00" + // a second room in use
            "&Chairman_Account=amy&Chairman_Name=王小美&Chairman_Company=YD&Recorder_Account=amy&Recorder_Name=王小美&Recorder_Company=YD" +
            "&Conferee=&Conferee_Outsite=&Meeting_Subject=晨會&Proj_ID=0")
        val a = start(Intent(RuntimeEnvironment.getApplication(), com.evsavik.apple.evsavik_mis.senses.meeting.AddMeetingActivity::class.java))
        // Each block is labelled with its purpose and chairman, so this text shows that the day's
        // bookings have loaded.
        waitText(a, "面試/王小美")
        val days = a.findViewById<RecyclerView>(R.id.calendarView)
        // the strip is built once the booked dates come, apart from the day's bookings, and scrolls to the day
        waitUntil(what = "every day of the strip, readable") { tick()
            // Counts only day cells that lie wholly inside the strip's width. Seven of them must
            // be visible and readable.
            val shown = (0 until days.childCount).map { days.getChildAt(it) }.filter { it.left >= 0 && it.right <= days.width }
            shown.size == 7 && shown.all { reads(it) }
        }
        val (places, columns) = listOf(R.id.place_recyclerview, R.id.event_recyclerview).map { a.findViewById<RecyclerView>(it) }
        // Two rooms are in use today, so the room headers and the columns must each hold two
        // children.
        waitUntil(what = "the rooms' columns") { tick(); places.childCount == 2 && columns.childCount == 2 }
        // Each room header must share its column's left edge and width. Otherwise a room's number
        // would sit over another room's column.
        assertTrue("each room's number over its own column", (0 until 2).all { i ->
            places.getChildAt(i).let { it.left == columns.getChildAt(i).left && it.width == columns.getChildAt(i).width && reads(it) } })
        val b = row(row(a.findViewById(R.id.event_recyclerview), "面試/王小美") as android.view.ViewGroup, "面試/王小美") // a late block, scrolled to
        // Asks the scrolling parents to bring the whole block on screen. A non-empty global
        // visible rectangle then shows that the evening block can be reached.
        b.requestRectangleOnScreen(android.graphics.Rect(0, 0, b.width, b.height), true); waitUntil { true }
        assertTrue(b.getGlobalVisibleRect(android.graphics.Rect()))
        b.performClick()
        // The booking counts as open once its 20:00 start shows on whichever screen is now on top.
        waitUntil(what = "the booking") { texts(currentRoot()).any { "20:00" in it } }
    }
}
