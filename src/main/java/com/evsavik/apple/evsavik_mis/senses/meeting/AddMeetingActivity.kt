/*
 * Shows a horizontal calendar that marks days with meeting-room bookings, and for the chosen day
 * fills three side-by-side lists (companies, rooms, events) that scroll together. onCreate sets up
 * the adapters, sets the period to one year either side of now and installs the scroll sync, then
 * requests booking dates for that period. That response builds the calendar, which selects the
 * default date and requests per-room data for the selected day; that second response rebuilds the
 * three lists. The selected day is kept in a companion field that the add-meeting menu action
 * reads. That action either returns the date to a caller that used startForResult or opens
 * MeetingDetailActivity.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.superlht.htloading.view.HTLoading
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook.get_apiClass
import com.evsavik.apple.evsavik_mis.Brook.set_currentActivity
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.getYAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.SELECTED_DATE
import com.evsavik.apple.evsavik_mis.extension.getBookDateString
import com.evsavik.apple.evsavik_mis.extension.getSpecificDateString
import com.evsavik.apple.evsavik_mis.model.CompanyItem
import com.evsavik.apple.evsavik_mis.model.EventItemByVolumn
import com.evsavik.apple.evsavik_mis.model.PlaceItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BookingDate
import com.evsavik.apple.evsavik_mis.model.data.evsavik.RoomBookingPerDate
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import devs.mulham.horizontalcalendar.HorizontalCalendar
import devs.mulham.horizontalcalendar.model.CalendarEvent
import devs.mulham.horizontalcalendar.utils.CalendarEventsPredicate
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener
import okhttp3.OkHttpClient
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AddMeetingActivity : BasicActivity() {
    /**
     * Nullable so setUpCalendar can detach the old instance's fling listener before building a new
     * one, and onDestroy can drop it.
     */
    internal var horizontalCalendar: HorizontalCalendar? = null
    /**
     * Assigned in onCreateOptionsMenu; date selection turns it on or off.
     */
    internal lateinit var addMeetingMenuItem: MenuItem
    private lateinit var eventRecyclerView: RecyclerView
    private lateinit var placeRecyclerView: RecyclerView
    private lateinit var companyRecyclerView: RecyclerView

    /**
     * Event column adapter; the three adapters are all replaced on every updateUI call.
     */
    private lateinit var groupeAdapter: GroupAdapter<ViewHolder>
    private lateinit var placeGroudpAdapter: GroupAdapter<ViewHolder>
    private lateinit var companyGroupAdapter: GroupAdapter<ViewHolder>

    /**
     * Always holds exactly three listeners in a fixed order: 0 for the event list, 1 for the place
     * list and 2 for the company list. The listeners look each other up by these indices.
     */
    private val scrollListeners = ArrayList<RecyclerView.OnScrollListener>(3)


    private val client :OkHttpClient = ServerApi.getEvsavikHttpClient()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_meeting)

        // Set before any request, because fetchBookingData and fetchEachRoomForOneDay both go
        // through get_apiClass().get.
        get_apiClass()._activity = this
        get_apiClass()._HTLoading = HTLoading(this)

        groupeAdapter = GroupAdapter()
        placeGroudpAdapter = GroupAdapter()
        companyGroupAdapter = GroupAdapter()

        eventRecyclerView = findViewById(com.evsavik.apple.R.id.event_recyclerview)
        eventRecyclerView.adapter = groupeAdapter

        placeRecyclerView = findViewById(com.evsavik.apple.R.id.place_recyclerview)
        placeRecyclerView.adapter = placeGroudpAdapter

        companyRecyclerView = findViewById(com.evsavik.apple.R.id.company_recyclerView)
        companyRecyclerView.adapter = companyGroupAdapter


        // The order matters: initialDate must fill periodStart and periodEnd before
        // fetchBookingData builds its URL, and the recycler views must exist before
        // setUpSyncListeners attaches to them.
        initialDate()
        initialAppBar()
        setUpSyncListeners()

        fetchBookingData()

    }
    override fun onStart() {
        super.onStart()
        Log.d(TAG,"onStart is invoked")


    }

    override fun onStop() {
        super.onStop()


    }

    override fun onDestroy() {
        super.onDestroy()
        // Clean up scroll listeners
        scrollListeners.forEach {
            eventRecyclerView.removeOnScrollListener(it)
            placeRecyclerView.removeOnScrollListener(it)
            companyRecyclerView.removeOnScrollListener(it)
        }
        scrollListeners.clear()

// Clean up the HorizontalCalendar
        horizontalCalendar?.calendarView?.onFlingListener = null
        horizontalCalendar?.setCalendarListener(null)
        horizontalCalendar = null


    }



    /**
     * Mutates the shared startDate and endDate in place, and these also serve as the calendar
     * range. For example, if today is the 10th of a month in year Y, the range runs from the 10th
     * of that month in Y-1 to the 10th in Y+1.
     */
    private fun initialDate() {
        startDate.add(Calendar.YEAR, -1)
        endDate.add(Calendar.YEAR, 1)

        periodStart = getSpecificDateString(startDate)
        periodEnd = getSpecificDateString(endDate)
    }

    /**
     * A body starting with '[' is parsed as a BookingDate array; any other body builds the
     * calendar with no markers.
     */
    private fun fetchBookingData() {
        val request = getYAMANIAPI()  + "/api/Meeting/GetBookingDate_onPeriod" +
                "?Period_S=$periodStart&Period_E=$periodEnd" +
                "&returnJSON=true"
        Log.d(TAG, "fetch meeting room booking data")
        get_apiClass().get(_url = request, _callback = {
            val gson = GsonBuilder().create()
            val firsChar = it.firstOrNull()
            if (firsChar == '[') {
                val result = gson.fromJson(it, Array<BookingDate>::class.java).toList()
                setUpCalendar(result)

            } else {
                setUpCalendar(emptyList())
            }

        }, _timeout = {})
    }

    /**
     * Reads the companion selectedDateForRoom, so the day requested is whatever was last selected.
     * The date is formatted with the same getBookDateString used to match calendar markers.
     */
    internal fun fetchEachRoomForOneDay() {
        val bookDate = getBookDateString(selectedDateForRoom)

        var request = getYAMANIAPI() + "/api/Meeting/GetMeetingData_OneDay_EachRoom" +
                "?MeetingDate=$bookDate" +
                "&returnJSON=true"

        get_apiClass().get(_url = request, _callback = {
            val gson = GsonBuilder().create()
            val firsChar = it.firstOrNull()
            if (firsChar == '[') {
                val result = gson.fromJson(it, Array<RoomBookingPerDate>::class.java).toList()
                updateUI(result)

            } else {
                updateUI(emptyList())
            }


        }, _timeout = {

        })



    }

    /**
     * Runs on the UI thread because it is called from the network callback. It replaces all three
     * adapters, so the previous day's items disappear; with an empty list the three columns stay
     * empty.
     */
    private fun updateUI(bookingRoomData: List<RoomBookingPerDate>){
        runOnUiThread {
            groupeAdapter = GroupAdapter()
            placeGroudpAdapter = GroupAdapter()
            companyGroupAdapter = GroupAdapter()
            eventRecyclerView = findViewById(com.evsavik.apple.R.id.event_recyclerview)
            eventRecyclerView.adapter = groupeAdapter

            placeRecyclerView = findViewById(com.evsavik.apple.R.id.place_recyclerview)
            placeRecyclerView.adapter = placeGroudpAdapter

            companyRecyclerView = findViewById(com.evsavik.apple.R.id.company_recyclerView)
            companyRecyclerView.adapter = companyGroupAdapter

            if (bookingRoomData.isNotEmpty()){
                val eventByCategory = mutableMapOf<String, MutableList<RoomBookingPerDate>>()
                val eventByPlace = mutableMapOf<String, MutableList<RoomBookingPerDate>>()

                // distinct room numbers per company
                val companyMap = mutableMapOf<String, MutableList<String>>()

                // Collects the distinct room numbers per company. For example, rows (A,101),
                // (A,101), (A,102), (B,201) give A→[101,102] and B→[201].
                bookingRoomData.forEach {
                    if (companyMap[it.MR_Company] == null) {
                        companyMap.put(it.MR_Company, mutableListOf())
                        companyMap[it.MR_Company]!!.add(it.MR_NO)
                    } else {
                        if (!(companyMap[it.MR_Company]!!.contains(it.MR_NO)))
                            companyMap[it.MR_Company]!!.add(it.MR_NO)
                    }
                }

                // Groups whole rows by company. Kotlin's mutableMapOf keeps insertion order, so
                // companies stay in first-seen order.
                bookingRoomData.forEach {
                    if (eventByCategory[it.MR_Company] == null) {
                        eventByCategory.put(it.MR_Company, mutableListOf())
                        eventByCategory[it.MR_Company]!!.add(it)
                    } else {
                        eventByCategory[it.MR_Company]!!.add(it)
                    }
                }


                // Regroups the rows by room while walking the companies in order, so room keys
                // appear company by company. With the earlier example this gives 101→2 rows, 102→1
                // row and 201→1 row.
                eventByCategory.keys.forEach { mr_company ->
                    eventByCategory[mr_company]!!.forEach { bookDate ->
                        if (eventByPlace[bookDate.MR_NO] == null) {
                            eventByPlace.put(bookDate.MR_NO, mutableListOf())
                            eventByPlace[bookDate.MR_NO]!!.add(bookDate)
                        } else {
                            eventByPlace[bookDate.MR_NO]!!.add(bookDate)
                        }

                    }
                }



                Log.d(TAG,eventByCategory.toString())
                Log.d(TAG,eventByPlace.toString())
                Log.d(TAG,companyMap.toString())

                // Adds one company cell per company with its distinct room count, e.g. A with 2.
                // The companies are visited in the same order that produced the room keys, so each
                // company's cell sits beside its own rooms.
                eventByCategory.keys.forEach {
                    val countCompany = companyMap[it]!!.size
                    Log.d(TAG, "$it, $countCompany")
                    companyGroupAdapter.add(CompanyItem(it, countCompany, this))

                }

                // Row i of the event column and row i of the place column describe the same room.
                // Each event item gets that room's rows plus the whole day's list.
                eventByPlace.keys.forEach {
                    groupeAdapter.add(EventItemByVolumn(eventByPlace[it]!!, bookingRoomData, this))
                    placeGroudpAdapter.add(PlaceItem(it))

                }


            }




        }


    }

    /**
     * Each listener copies its list's dx/dy onto the other two lists. Before scrolling a peer it
     * removes that peer's own listener and re-adds it afterwards, so the copied scroll does not
     * echo back and loop. The indices used inside must match the order in which the listeners are
     * added here.
     */
    private fun setUpSyncListeners() {
        scrollListeners.add(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                companyRecyclerView.removeOnScrollListener(scrollListeners[2])
                companyRecyclerView.scrollBy(dx, dy)
                companyRecyclerView.addOnScrollListener(scrollListeners[2])
                placeRecyclerView.removeOnScrollListener(scrollListeners[1])
                placeRecyclerView.scrollBy(dx, dy)
                placeRecyclerView.addOnScrollListener(scrollListeners[1])

            }
        })

        scrollListeners.add(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                companyRecyclerView.removeOnScrollListener(scrollListeners[2])
                companyRecyclerView.scrollBy(dx, dy)
                companyRecyclerView.addOnScrollListener(scrollListeners[2])
                eventRecyclerView.removeOnScrollListener(scrollListeners[0])
                eventRecyclerView.scrollBy(dx, dy)
                eventRecyclerView.addOnScrollListener(scrollListeners[0])


            }
        })


        scrollListeners.add(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                eventRecyclerView.removeOnScrollListener(scrollListeners[0])
                eventRecyclerView.scrollBy(dx, dy)
                eventRecyclerView.addOnScrollListener(scrollListeners[0])
                placeRecyclerView.removeOnScrollListener(scrollListeners[1])
                placeRecyclerView.scrollBy(dx, dy)
                placeRecyclerView.addOnScrollListener(scrollListeners[1])
            }
        })



        // Listeners are attached only after all three exist, since each refers to indices 0 to 2.
        eventRecyclerView.addOnScrollListener(scrollListeners[0])
        placeRecyclerView.addOnScrollListener(scrollListeners[1])
        companyRecyclerView.addOnScrollListener(scrollListeners[2])

    }

    /**
     * Runs on the UI thread because it is called from the booking-date callback. Before
     * rebuilding, it clears the fling listener of any earlier calendar.
     */
    private fun setUpCalendar(bookingDates: List<BookingDate>) {
        runOnUiThread {
            horizontalCalendar?.calendarView?.onFlingListener = null  // Clear previous FlingListener
            horizontalCalendar = HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(startDate, endDate)
                .datesNumberOnScreen(7)
                .configure()
                .formatTopText("E")
                .formatMiddleText("d")
                .showBottomText(false)
                .textSize(15f, 15f, 10f)
                .colorTextTop(Color.parseColor("#cccccc"), Color.WHITE)
                .colorTextMiddle(Color.WHITE, Color.parseColor("#2fc3d2"))
                .end()
                .defaultSelectedDate(defaultSelectedDate)
                .addEvents(object : CalendarEventsPredicate {
                    override fun events(date: Calendar?): List<CalendarEvent> {
                        val events = ArrayList<CalendarEvent>()
                        // Adds a transparent and a white event for every booking whose meetingDate
                        // string equals the date. For example, two bookings on one day give four
                        // markers.
                        bookingDates.forEach {
                            val formatted_date = getBookDateString(date!!)
                            if (it.meetingDate == formatted_date) {
                                events.add(CalendarEvent(Color.TRANSPARENT))
                                events.add(CalendarEvent(Color.WHITE))
                            }
                        }
                        return events
                    }
                })
                .build()

            // Set the calendar listener on the new calendar
            horizontalCalendar?.setCalendarListener(object : HorizontalCalendarListener() {
                override fun onDateSelected(date: Calendar, position: Int) {
                    val chineseTitleFormat = SimpleDateFormat("y年M月", Locale.CHINESE)
                    val englishTitleFormat = SimpleDateFormat("y-MM", Locale.ENGLISH)
                    // The title shows the selected year and month, using the Chinese pattern when
                    // the default language is "zh".
                    val titleFormat =
                        if (Locale.getDefault().language == "zh") chineseTitleFormat else englishTitleFormat
                    findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle).text = titleFormat.format(date.time).toString()
                    selectedDateForRoom = date
                    // Adding is disabled for dates before defaultSelectedDate, the moment this
                    // activity was created.
                    if (selectedDateForRoom.before(defaultSelectedDate)) {
                        addMeetingMenuItem.isEnabled = false
                    } else {
                        addMeetingMenuItem.isEnabled = true

                    }
                    val currentTime = Calendar.getInstance()
                    // HOUR_OF_DAY > 21 means 22:00 to 23:59. From 22:00 adding is disabled
                    // whatever date is selected.
                    if (currentTime.get(Calendar.HOUR_OF_DAY) > 21) {
                        addMeetingMenuItem.isEnabled = false
                    }
                    fetchEachRoomForOneDay()
                }
            })

            // The explicit fetch loads rooms for the preselected date even if selectDate does not
            // run the listener.
            horizontalCalendar?.selectDate(defaultSelectedDate, true)
            fetchEachRoomForOneDay()
        }
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f

        // The initial title shows the current month in the same locale-dependent format used on
        // date selection.
        val now = Calendar.getInstance()
        val chineseTitleFormat = SimpleDateFormat("y年M月", Locale.CHINESE)
        val englishTitleFormat = SimpleDateFormat("y-MM", Locale.ENGLISH)
        val titleFormat = if (Locale.getDefault().language == "zh") chineseTitleFormat else englishTitleFormat
        val tvTitle = findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)
        tvTitle.text = titleFormat.format(now.time).toString()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_new_add_meeting, menu)
        // Stored for the date listener, which changes its enabled state.
        addMeetingMenuItem = menu!!.findItem(R.id.add_meeting)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.add_meeting -> {
                val detailIntent = Intent(this, MeetingDetailActivity::class.java).apply {
                    putExtra(SELECTED_DATE, selectedDateForRoom as Serializable)
                }
                // In reselect mode the chosen date goes back to the caller as the result, and the
                // flag is cleared so a later normal launch opens the detail screen instead.
                if (isReSelectDate) {
                    setResult(Activity.RESULT_OK, detailIntent)
                    isReSelectDate = false
                    finish()
                } else {
                    // Registers this activity on Brook before opening the detail screen in "add"
                    // mode.
                    set_currentActivity(this)
                    detailIntent.putExtra("type", "add")
                    startActivity(
                            detailIntent
                    )

                }
                // After handling the action, this branch still returns the superclass result
                // rather than true.
                return super.onOptionsItemSelected(item)
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * finish is called explicitly after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        val TAG: String = AddMeetingActivity::class.java.simpleName
        /**
         * Set by startForResult before launching and cleared once a date has been returned.
         */
        var isReSelectDate = false

        /**
         * Shared by every instance and kept after the activity is destroyed; sent to the detail
         * screen as a Serializable extra.
         */
        var selectedDateForRoom = Calendar.getInstance()

        /**
         * Sets the companion flag before starting, so the new instance knows to return its date as
         * a result.
         */
        fun startForResult(activity: Activity, code: Int, isReselect: Boolean) {
            val intent = Intent(activity, AddMeetingActivity::class.java)
            isReSelectDate = isReselect
            activity.startActivityForResult(intent, code)
        }
    }

    /**
     * Initialised when the object is built, before onCreate runs. initialDate then shifts these
     * two values, and they become the calendar range.
     */
    val startDate: Calendar = Calendar.getInstance()
    val endDate: Calendar = Calendar.getInstance()

    // Default Date
    val defaultSelectedDate: Calendar = Calendar.getInstance()

    /**
     * Filled by initialDate using getSpecificDateString and placed in the booking-date request
     * URL.
     */
    private var periodStart = ""
    private var periodEnd = ""

}
