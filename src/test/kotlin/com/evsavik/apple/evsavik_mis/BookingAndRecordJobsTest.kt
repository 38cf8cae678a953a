/*
 * Drives the meeting-booking screens end to end. PickerAreaJobsTest adds shared steps for later
 * tests: choosing people through a chain of child screens, picking rooms in the room dialog, and
 * filling the add-work form. Each chain is opened in order and its results are handed back in
 * reverse order. BookingAndRecordJobsTest moves the default time zone so that local time falls at
 * a chosen hour, and restores the saved zone after each test. Its tests book through the form, or
 * post a booking straight to the server. They then check the rows the server stored.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evsavik.apple.evsavik_mis.senses.meeting.AddMeetingActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingInfoActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddWorkActivity
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import androidx.viewpager.widget.ViewPager
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingDetailActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.RoomDetailActivity
import `in`.goodiebag.carouselpicker.CarouselPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers of area job tests: child screens that hand results back, people pickers, popups. */
abstract class PickerAreaJobsTest : AreaJobsTest() {

    /** Hands the result of a finished child screen back to the screen that started it. */
    fun back(parent: Activity, request: Intent, child: Activity) =
        shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent).also { waitUntil { true } }

    /** Picks people for the field [id] (0: a row the caller tapped): the people screen, "find people", a search by name, a tap on each, done. */
    fun choose(d: Activity, id: Int, vararg names: String) {
        // An id of 0 skips the tap, for callers that have already tapped the row that opens the
        // people screen.
        if (id != 0) click(d, id)
        // The intent (mi) is kept next to the screen it started (m), because back() needs both to
        // return the people screen's result to the caller.
        val mi = next(d); val m = start(mi)
        click(m, R.id.findpeople_btn); val ci = next(m); val c = start(ci)
        for (n in names) {
            // Typing alone does not run the search; the IME search action sends it.
            type(c, R.id.search_et, n); c.findViewById<EditText>(R.id.search_et).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            val list = c.findViewById<RecyclerView>(R.id.member_list)
            // The rows load asynchronously, so the wait covers every child now bound rather than a
            // fixed index.
            waitUntil(what = "'$n' in the list") { (0 until list.childCount).any { n in texts(list.getChildAt(it)) } }
            (0 until list.childCount).map { list.getChildAt(it) }.first { n in texts(it) }.performClick(); waitUntil { true }
        }
        // Confirms the chooser; its result is then passed up one screen at a time.
        menu(c, R.id.task_complete)
        // Results go back innermost first: the chooser's to the people screen, then the people
        // screen's to the form that opened it.
        back(m, ci, c); back(d, mi, m)
    }

    /** Picks a room in the room dialog (add row or facilities button): the [n]th room of the first company. */
    fun pickRoom(n: Int) {
        // The carousel jumps to item n with no animation, so the complete button reads the final
        // item at once.
        dialogView<CarouselPicker>(R.id.carousel_meeting_room).setCurrentItem(n, false)
        clickDialog(R.id.complete_tv)
    }

    /**
     * Opens the room dialog from the room list's add row and picks room n, adding one row to the
     * booking.
     */
    fun addRoom(d: Activity, n: Int) {
        // The last child of the room list is taken as its add row.
        d.findViewById<RecyclerView>(R.id.meeting_room_recyclerView).let { it.getChildAt(it.childCount - 1).performClick() }
        pickRoom(n)
    }

    /** Fills the add-work form (title, content, the offered dates, one assignee) and saves it. */
    fun addWork(w: Activity, title: String, assignee: String) {
        type(w, R.id.title_et, title); type(w, R.id.workdetail_et, "$title 說明")
        // Accepts the dates the calendar dialog offers without changing them.
        click(w, R.id.choose_date_tv); clickDialog(R.id.calendar_confirm)
        // The assignee row opens the people screen, so choose() taps it itself.
        choose(w, R.id.assign_worker_linearlayout, assignee)
        menu(w, R.id.task_complete)
        finished(w)
    }
}

/**
 * Booking, room-conflict and meeting-record tests, run under a shifted default time zone.
 */
class BookingAndRecordJobsTest : PickerAreaJobsTest() {

    /**
     * The zone in force before each test, captured at construction and set back by restoreZone().
     */
    private val zone = TimeZone.getDefault()

    /** The booking screens read the hour (no adding from 22:00, a start time offered from it): these tests book at noon, local time. */
    @Before
    fun atNoon() = localTime(12, 0)

    /** Sets the default time zone so that local time is now about [h]:[m]. */
    fun localTime(h: Int, m: Int) {
        val now = LocalTime.now(ZoneOffset.UTC)
        // Gives the offset in minutes that turns the UTC time now into h:m, folded into -720..719.
        // Example: at 03:10 UTC with a target of 12:00, 720 - 190 + 720 = 1250, and floorMod gives
        // 1250, so the offset is 530, or GMT+08:50. At 20:00 UTC, 720 - 1200 + 720 = 240, so the
        // offset is -480, or GMT-08:00.
        val off = Math.floorMod(h * 60 + m - now.hour * 60 - now.minute + 720, 1440) - 720
        // Writes the offset as a custom GMT±hh:mm zone. Seconds are ignored, which is why local
        // time is only about h:m.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (off < 0) "-" else "+", Math.abs(off) / 60, Math.abs(off) % 60)))
    }

    /**
     * Without this step the shifted zone would leak into every later test in the same process.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** The booking form, opened as the room-occupancy screen's add item does. */
    private fun bookingForm(): Activity {
        login()
        val a = start(Intent(RuntimeEnvironment.getApplication(), AddMeetingActivity::class.java))
        // The add menu is checked only once the day strip has items; before that its enabled state
        // would not be meaningful.
        waitUntil(what = "the days") { (a.findViewById<RecyclerView>(R.id.calendarView).adapter?.itemCount ?: 0) > 0 }
        assertTrue(menuEnabled(a, R.id.add_meeting))
        menu(a, R.id.add_meeting)
        // The form counts as ready only when the room-detail button is enabled, after its rooms
        // have loaded.
        return follow(a).also { d -> assertTrue(d is MeetingDetailActivity); waitUntil(what = "the rooms") { d.findViewById<android.view.View>(R.id.room_detail_btn).isEnabled } }
    }

    @Test
    fun bookRoom_withPeopleProjectFacilitiesAndFile() {
        val d = bookingForm()
        // Picks the room at carousel index 1 through the facilities button. That screen then
        // starts the room-detail screen, which is launched here.
        click(d, R.id.room_detail_btn); pickRoom(1)
        val room = start(next(d))
        assertTrue(room is RoomDetailActivity)
        // The detail screen must show the picked room's name and the text "20".
        waitText(room, "Board Room"); waitText(room, "20")
        type(d, R.id.meetingname_et, "設計審查")
        // The purpose label follows the device language, so the matching entry is picked.
        popupPick(d, R.id.type_btn, if (java.util.Locale.getDefault().language == "zh") "會議" else "Meeting")
        // Takes the date and time the dialog offers. At noon that is a slot later today.
        click(d, R.id.cdate_tv); clickDialog(R.id.complete_tv)
        // Adds the same index-1 room as a booked row.
        addRoom(d, 1)
        choose(d, R.id.host_tv, "陳大文")
        // The complete action stays disabled while a host is chosen but no recorder is.
        assertTrue(!menuEnabled(d, R.id.task_complete))
        choose(d, R.id.recorder_tv, "王小美")
        assertTrue(menuEnabled(d, R.id.task_complete))
        choose(d, R.id.member_tv, "林欣怡")
        type(d, R.id.outside_member_tv, "顧問甲")
        click(d, R.id.relate_tv); val pi = next(d); val p = start(pi)
        // Links the booking to a project in the project picker, and returns its result to the
        // form.
        clickRow(p, "行動App改版"); menu(p, R.id.confirm_cancel); back(d, pi, p)
        click(d, R.id.file_tv); pickFiles(d, "agenda.txt")
        menu(d, R.id.task_complete)
        backTo(main, d)
        // After saving, the main screen shows the meeting pager's page 1.
        waitUntil(what = "my bookings") { main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.meeting_viewpager).currentItem == 1 }
        assertEquals("the bar lights the page", R.id.meeting_icon, main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId)
        val m = row("meetings", "Meeting_Subject", "設計審查")
        // Carousel index 1 is stored as MR_ID 2. The conflict test pre-books MR_ID 1 and hits it
        // through index 0.
        assertEquals("2", m.s("MR_ID")); assertEquals("Meeting", m.s("MeetingPurpose_NO")); assertEquals("1", m.s("Proj_ID"))
        assertEquals("ben", m.s("Meeting_Chairman_Account")); assertEquals("amy", m.s("Meeting_Recorder_Account"))
        // Each invited member is stored as company-name-account.
        assertEquals("YD-林欣怡-cindy", m.s("Conferee")); assertEquals("顧問甲", m.s("Conferee_Outside")); assertEquals("agenda.txt", m.s("AttFileName_Ori"))
    }

    @Test
    fun timePicker_startsWithinTheDaysSlots_earlyAndLateToday() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the framework's "today" (DateUtils.isToday) is the real one
        // Pairs a local time with the slot that the picker's description must end with. 03:00 lies
        // before the day's slots and opens on the first (07:00~07:30). 21:45 opens on the last
        // (21:30~22:00).
        for ((time, slot) in listOf(Pair(3 to 0, "07:00~07:30"), Pair(21 to 45, "21:30~22:00"))) {
            localTime(time.first, time.second) // then a new login: the session is of its day and hours
            val d = bookingForm()
            click(d, R.id.cdate_tv)
            // Only the end of the description is compared; the text before the slot is not
            // checked.
            assertTrue(dialogView<TextView>(R.id.time_desc).text.endsWith(slot))
            // Cancels the dialog so the loop's next pass opens a fresh form under its own login.
            clickDialog(R.id.cancel_delete_tv)
        }
    }

    @Test
    fun bookingForm_refusesTheSameRoomTwice_andATakenSlot() {
        login()
        // Books room 1 for today from 00:00 to 23:59, so every slot the form can offer for it is
        // already taken.
        post("Meeting/SaveBookingData?MRB_ID=0&MR_ID=1&PurposeNO=Training&Purpose=教育訓練&StartDate=${today()}&StartTime=00:00&EndTime=23:59" +
            "&Chairman_Account=ben&Chairman_Name=陳大文&Chairman_Company=YD&Recorder_Account=ben&Recorder_Name=陳大文&Recorder_Company=YD&Conferee=&Conferee_Outsite=&Meeting_Subject=全日訓練&Proj_ID=0")
        val d = bookingForm()
        type(d, R.id.meetingname_et, "臨時會")
        popupPick(d, R.id.type_btn, if (java.util.Locale.getDefault().language == "zh") "面試" else "Interview")
        click(d, R.id.cdate_tv); clickDialog(R.id.complete_tv)
        // Adding room index 0 twice must raise the duplicate-room warning, which the next line
        // reads.
        addRoom(d, 0); addRoom(d, 0)
        assertEquals(d.getString(R.string.meeting_room_warning), toast())
        // The same person may be both host and recorder; the complete action still enables.
        choose(d, R.id.host_tv, "陳大文"); choose(d, R.id.recorder_tv, "陳大文")
        menu(d, R.id.task_complete)
        // The save goes to the server and is refused there because room 1 is taken, so the wait
        // covers the round trip.
        waitUntil(what = "the refusal") { toast() == d.getString(R.string.bookFaikDueToNotEmpty) }
        assertTrue(rows("meetings", "Meeting_Subject", "臨時會").isEmpty())
    }

    @Test
    fun savedRecord_readIt_thenAssignWorkAtTheMeeting() {
        login()
        // post() returns the new booking's MRB_ID. It opens the meeting screen and is later
        // checked on the work row.
        val id = post("Meeting/SaveBookingData?MRB_ID=0&MR_ID=2&PurposeNO=Meeting&Purpose=會議&StartDate=${today()}&StartTime=00:00&EndTime=00:30" +
            "&Chairman_Account=ben&Chairman_Name=陳大文&Chairman_Company=YD&Recorder_Account=amy&Recorder_Name=王小美&Recorder_Company=YD" +
            "&Conferee=YD-林欣怡-cindy&Conferee_Outsite=&Meeting_Subject=早會&Proj_ID=0")
        val first = start(Intent(RuntimeEnvironment.getApplication(), MeetingInfoActivity::class.java).putExtra(MRB_ID, id))
        waitText(first, "早會")
        // Page 1 of the meeting pager holds the add-record button.
        first.findViewById<ViewPager>(R.id.meeting_info_viewpager).currentItem = 1
        // isShown turns true only once the page is attached and visible.
        waitUntil(what = "the record button") { first.findViewById<android.view.View>(R.id.add_record_btn)?.isShown == true }
        click(first, R.id.add_record_btn)
        val r = follow(first)
        waitText(r, "林欣怡")
        type(r, R.id.content_et2, "結論一\n結論二")
        // Saving offers a popup; its send-minutes item saves and returns to the meeting screen.
        menu(r, R.id.task_complete); popup(R.id.send_meeting_minutes)
        val i = follow(r)
        assertTrue(i is MeetingInfoActivity)
        waitText(i, "結論二"); waitText(i, "陳大文")
        // A laid-out width above 0 shows that the member's name is rendered, not just present in
        // the view tree.
        assertTrue(row(i.findViewById(R.id.record_member_recycler), "林欣怡").findViewById<TextView>(R.id.member1_tv).width > 0)
        // Page 2 of the pager lists the meeting's works, with its add row.
        i.findViewById<ViewPager>(R.id.meeting_info_viewpager).currentItem = 2
        clickRow(i, "+ Add work")
        val w = start(next(i))
        assertTrue(w is AddWorkActivity)
        addWork(w, "會後追蹤", "林欣怡")
        val j = row("jobs", "Item_Name", "會後追蹤")
        // The work is tied to this meeting's MRB_ID and assigned to the account of the chosen
        // person.
        assertEquals(id, j.s("MRB_ID")); assertEquals("cindy", j.s("Response_Account"))
    }

    /**
     * Formats with the default zone, which the tests have shifted, so "today" is the local day the
     * screens see, in the yyyy/MM/dd form the booking API takes.
     */
    private fun today() = java.text.SimpleDateFormat("yyyy/MM/dd").format(java.util.Date())
}
