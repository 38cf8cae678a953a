/*
 * Shows a swipeable month grid and a week strip of day cards, each marked with meeting, project
 * and task indicators, and lists the selected day's events below them. A date range is written
 * into startDate and endDate, fetchMainSchedule requests per-day summaries for it, and
 * updateResult uses the row count to choose which pager to rebuild: seven rows mean a week, any
 * other count means a month. The week branch then fetches the selected day's events through
 * fetchSpecificDate into the RecyclerView. The flags isUpdateMonthOnly and isWeekpageChanged keep
 * the two pagers in step. Three filter toggles, set from checkboxes in the end drawer, hide event
 * kinds whenever cards or list rows are rebuilt.
 */
package com.evsavik.apple.evsavik_mis.senses.event

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.gridlayout.widget.GridLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.GsonBuilder
import com.superlht.htloading.view.HTLoading
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook.get_apiClass
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.FROM_CALENDAR
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.extension.dpToPx
import com.evsavik.apple.evsavik_mis.extension.findEndDay
import com.evsavik.apple.evsavik_mis.extension.findEndDayOfWeek
import com.evsavik.apple.evsavik_mis.extension.findStartDay
import com.evsavik.apple.evsavik_mis.extension.findStartDayOfWeek
import com.evsavik.apple.evsavik_mis.extension.getFetchableDateString
import com.evsavik.apple.evsavik_mis.extension.getReadableDateString
import com.evsavik.apple.evsavik_mis.extension.getTimeStringForCalendar
import com.evsavik.apple.evsavik_mis.extension.isAfterThatDateOf
import com.evsavik.apple.evsavik_mis.extension.printCalendar
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DateEvent
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MainSchedule
import com.evsavik.apple.evsavik_mis.model.view_holder.calendar.MeetingEventList
import com.evsavik.apple.evsavik_mis.model.view_holder.calendar.MeetingEventTitleItem
import com.evsavik.apple.evsavik_mis.model.view_holder.calendar.ProjectEventList
import com.evsavik.apple.evsavik_mis.model.view_holder.calendar.ProjectEventTitleItem
import com.evsavik.apple.evsavik_mis.model.view_holder.calendar.TaskEventList
import com.evsavik.apple.evsavik_mis.model.view_holder.calendar.TaskEventTitleItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingInfoActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity
import kotlinx.android.synthetic.main.calender_activity_main.*
import okhttp3.OkHttpClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Both pager adapters are inner classes, so their click handlers read and write this activity's
 * dateSelected, monthGridLastClick and composeCardDatas directly.
 */
class CalenderActivity : BasicActivity() {

    /**
     * Set when the filter drawer closes so that monthGridUpdate refetches the month even though
     * the page position has not changed. monthGridUpdate clears it after the fetch starts.
     */
    private var isToggleFilter = false
    private var isUpdateMonthOnly = false  // isUpdateMonthOnly; a flag to tell if week page will be updated afterward
    /**
     * Set only by weekGridUpdate, so updateResult moves the month pager only when the week result
     * came from a week swipe and not from a day click.
     */
    private var isWeekpageChanged = false

    private val client: OkHttpClient = ServerApi.getEvsavikHttpClient()

    /**
     * Captured once and never reassigned. It serves as "today" for the title and for today's
     * highlight.
     */
    private val current: Calendar = Calendar.getInstance()

    /**
     * The range sent with the next fetchMainSchedule. Both month and week arrangement overwrite
     * it, so it always holds the last requested range, which updateResult compares with the month
     * bounds.
     */
    private var startDate: String = ""
    private var endDate: String = ""

    /**
     * One day cell. date is the day-of-month number cut from dateValue, events holds the labels of
     * kinds with a nonzero count, and dateValue is the server's date string, which is compared
     * with "yyyy/MM/dd" formatted strings.
     */
    data class ComposeCardData(
            val date: Int,
            val events: List<String>,
            val dateValue: String
    )

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>

    /**
     * Month cells in grid order. Its index matches the child index in grid_of_card, which
     * WeekViewAdapter relies on to mirror a week click into the month grid.
     */
    internal var composeCardDatas: MutableList<ComposeCardData> = arrayListOf()
    private var composeCardDatasForWeek: MutableList<ComposeCardData> = arrayListOf()

    /**
     * Page numbers that stand for today's month and today's week. The adapters report 998 pages,
     * so starting at 500 leaves room to swipe both ways. The distance from 500 gives months or
     * weeks from now: for example, page 502 is two months ahead.
     */
    private var IINITIAL_MONTH = 500
    private val THIS_WEEK = 500

    /**
     * Last month page loaded; monthGridUpdate skips a refetch when the selected page equals it.
     */
    private var currentItem = IINITIAL_MONTH
    private var currentItemWeek = THIS_WEEK
    /**
     * The day whose events are listed; it starts as today and is changed only by card clicks.
     */
    internal var dateSelected: Date = current.time

    /**
     * Server-format date for the one-day request, written just before fetchSpecificDate runs.
     */
    private var selectedDateValue: String = ""

    /**
     * Bounds of the last requested month. They are kept apart from startDate and endDate because a
     * week fetch overwrites those while the month grid stays the same.
     */
    private var currentMonthStartDate: String = ""
    private var currentMonethEndDate: String = ""

    /**
     * Read only while cards and list rows are built, so a change shows after the next rebuild,
     * which closing the drawer triggers.
     */
    private var meetingToggle = true
    private var projectToggle = true
    private var taskToggle = true

    /**
     * groupAdapter must be assigned before initialUi, which registers a click listener on it; the
     * lateinit field would throw otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calender_activity_main)

        this.layoutInflater.inflate(R.layout.calender_activity_main, null)

        // The shared API helper gets this activity and a loading dialog before any fetch, since
        // fetchMainSchedule calls showLoading and dismissLoading on it.
        get_apiClass()._activity = this
        get_apiClass()._HTLoading = HTLoading(this)

        groupAdapter = GroupAdapter<ViewHolder>()

        recycler_view.adapter = groupAdapter

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)


        // The pattern "y/M" gives the year and then the month number without padding.
        val format = SimpleDateFormat("y/M", Locale.CHINESE)
        val currentDate = current.time

        tvTitle_cal.text = format.format(currentDate)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initialUi()


        // First fetch, for this month's range. Its result then requests today's week through
        // updateResult, and the week result loads the day list.
        arrangeMonthData(current)
        val metrics = resources.displayMetrics

        val currentWidth = metrics.widthPixels

        // Each header gets a seventh of the screen width after 70 px are taken off, the same
        // formula createCardView uses, so headers line up with the cards. For example, 1080 px
        // gives (1080-70)/7 = 144 px.
        val width = (currentWidth - 70) / 7

        sunday.layoutParams.width = width
        monday.layoutParams.width = width
        tueday.layoutParams.width = width
        wedday.layoutParams.width = width
        thuday.layoutParams.width = width
        friday.layoutParams.width = width
        satday.layoutParams.width = width
        sunday.text = resources.getString(R.string.sunday)
        monday.text = resources.getString(R.string.monday)
        tueday.text = resources.getString(R.string.tuesday)
        wedday.text = resources.getString(R.string.wednesday)
        thuday.text = resources.getString(R.string.thursday)
        friday.text = resources.getString(R.string.friday)
        satday.text = resources.getString(R.string.saturday)

    }


    /**
     * Sends the current startDate and endDate. A reply is parsed only when it starts with '[' (a
     * JSON array); any other reply just dismisses the loading. updateResult switches to the UI
     * thread itself.
     */
    private fun fetchMainSchedule() {

        val URL = "$YAMANIAPI/api/Schedule/GetMain?DateS=$startDate&DateE=$endDate&returnJSON=true"

        get_apiClass().showLoading()
        get_apiClass().get(
                URL,
                _callback = {
                    get_apiClass().dismissLoading()
                    val gson = GsonBuilder().create()
                    if (it.startsWith('[')) {
                        // Each element is one day's summary, with meeting, project and job counts
                        // held as strings.
                        val meetingSchedule = gson.fromJson(
                                it,
                                Array<MainSchedule>::class.java
                        ).asList().toMutableList()
                        updateResult(meetingSchedule)
                    }
                },
                _timeout = {
                    get_apiClass().dismissLoading()
                }

        )
    }


    /**
     * Loads the events of selectedDateValue. A reply that is not an array clears the list by
     * passing an empty list.
     */
    private fun fetchSpecificDate() {

        val URL = "$YAMANIAPI/api/Schedule/GetData_OneDay?DateValue=$selectedDateValue&returnJSON=true"

        println("--- fetchSpecificDate ---")

        get_apiClass().get(
                URL,
                _callback = {
                    get_apiClass().dismissLoading()
                    val gson = GsonBuilder().create()

                    if (it.startsWith('[')) {
                        val meetingSchedule = gson.fromJson(
                                it,
                                Array<DateEvent>::class.java
                        ).asList().toMutableList()
                        updateEventList(meetingSchedule)
                    } else {
                        updateEventList(arrayListOf())
                    }
                },
                _timeout = {
                    get_apiClass().dismissLoading()
                }
        )

    }

    /**
     * Rebuilds the list from scratch: it clears the adapter, then adds sections in the fixed order
     * meetings, tasks, projects. A section gets its title item only when it has entries and its
     * toggle is on. Only the itemType values "Meeting", "Proj" and "Job" are shown; any other type
     * is dropped.
     */
    private fun updateEventList(dateEvents: List<DateEvent>) {
        runOnUiThread {
            endRotationProgress()
            groupAdapter.clear()

            if (dateEvents.isNotEmpty()) {
                val meetingSchedule = dateEvents.filter { it.itemType == "Meeting" }
                val projectSchedule = dateEvents.filter { it.itemType == "Proj" }
                val taskSchedule = dateEvents.filter { it.itemType == "Job" }

                if (meetingSchedule.isNotEmpty() && meetingToggle) {
                    groupAdapter.add(MeetingEventTitleItem())
                    meetingSchedule.forEach {
                        groupAdapter.add(MeetingEventList(it, this))
                    }
                }

                if (taskSchedule.isNotEmpty() && taskToggle) {
                    groupAdapter.add(TaskEventTitleItem())
                    taskSchedule.forEach {
                        groupAdapter.add(TaskEventList(it, this))
                    }
                }

                if (projectSchedule.isNotEmpty() && projectToggle) {
                    groupAdapter.add(ProjectEventTitleItem())
                    projectSchedule.forEach {
                        groupAdapter.add(ProjectEventList(it, this))
                    }
                }



            }
        }
    }


    /**
     * Both branches run on the UI thread because they replace pager adapters and views. A month
     * reply has a different length, such as 35 or 42 cells, which updateMonthCard checks.
     */
    private fun updateResult(scheduleData: MutableList<MainSchedule>) {

        runOnUiThread {

            endRotationProgress()
            //update card view


            // seven entries are a week; anything else is a month grid
            if (scheduleData.size == 7) {

                updateWeekCard(scheduleData)
                // This is the only place where the event list is refreshed, so every week fetch,
                // including one started by a day click, ends with a one-day fetch.
                handleSpecificDaySelected(dateSelected)


                // Compares the week just fetched with the bounds of the month shown. Depending on
                // which side it falls, the month pager moves one page forward or back. Setting
                // currentItem fires onPageSelected, which calls monthGridUpdate and fetches that
                // month. isUpdateMonthOnly makes that month result skip the request for today's
                // week, which would pull the week strip back.
                if (isAfterThatDateOf(currentMonethEndDate, startDate) && isWeekpageChanged) {
                    viewpager_month.currentItem = currentItem + 1
                    isUpdateMonthOnly = true
                    isWeekpageChanged = false
                } else if (isAfterThatDateOf(endDate, currentMonthStartDate) && isWeekpageChanged) {
                    viewpager_month.currentItem = currentItem - 1
                    isUpdateMonthOnly = true
                    isWeekpageChanged = false
                }


            } else {
                // Unless the month came from a week swipe, today's week is fetched next, which
                // redraws the week strip and then the day list.
                updateMonthCard(scheduleData)

                if (!isUpdateMonthOnly) {
                    arrangeWeekData(Calendar.getInstance())
                }
                isUpdateMonthOnly = false

            }
        }
    }

    /**
     * Converts the date to the server's string form before the one-day request.
     */
    private fun handleSpecificDaySelected(date: Date) {
        selectedDateValue = date.getFetchableDateString()
        fetchSpecificDate()
    }

    /**
     * Replaces the adapter with fresh data, then restores currentItem so the pager stays on its
     * page. Any page-selected callback this causes is for currentItem, which monthGridUpdate
     * ignores unless a filter refresh is pending.
     */
    private fun updateMonthCard(scheduleData: MutableList<MainSchedule>) {

        composeCardDatas.clear()

        scheduleData.forEach {
            composeCardDatas.add(
                    ComposeCardData(
                            extractDate(it.dateValue),
                            extractEvents(it.meeting, it.project, it.job),
                            it.dateValue
                    )
            )
        }

        viewpager_month.adapter = DPageViewAdapter(this, composeCardDatas)
        viewpager_month.currentItem = currentItem

        viewpager_month.setPageTransformer(true, ZoomOutPageTransformer())

        // Fewer than 42 cells means at most five rows, which fit in 280 dp; a full six-row grid of
        // 42 cells gets 340 dp.
        if (scheduleData.size < 42)
            viewpager_month.layoutParams.height = dpToPx(280,this)
        else
            viewpager_month.layoutParams.height = dpToPx(340,this)

    }

    /**
     * Same rebuild as the month grid. Restoring currentItemWeek keeps the strip on the swiped
     * page, and weekGridUpdate's guard ignores the resulting callback.
     */
    private fun updateWeekCard(scheduleData: MutableList<MainSchedule>) {

        composeCardDatasForWeek.clear()

        scheduleData.forEach {
            composeCardDatasForWeek.add(
                    ComposeCardData(
                            extractDate(it.dateValue),
                            extractEvents(it.meeting, it.project, it.job),
                            it.dateValue
                    )
            )
        }

        week_pager.adapter = WeekViewAdapter(this, composeCardDatasForWeek)
        week_pager.currentItem = currentItemWeek
        week_pager.setPageTransformer(true, ZoomOutPageTransformer())
    }

    /**
     * Takes the text after the last slash as the day number; a value ending in "/07" gives 7.
     */
    private fun extractDate(date: String): Int {
        return date.split("/").last().toInt()
    }

    /**
     * Adds a label for each nonempty, nonzero count, in the order Meeting, Project, Task. The
     * labels must match the cases in createEventView.
     */
    private fun extractEvents(meeting: String, project: String, job: String): List<String> {
        val arr = arrayListOf<String>()
        if (meeting.length > 0 && meeting.toInt() != 0)
            arr.add("Meeting")
        if (project.length > 0 && project.toInt() != 0)
            arr.add("Project")
        if (job.length > 0 && job.toInt() != 0)
            arr.add("Task")
        return arr
    }

    /**
     * One is added because Calendar.MONTH counts from zero (January is 0). This method also
     * records the month bounds that updateResult compares against.
     */
    private fun arrangeMonthData(calendar: Calendar) {
        val month = calendar.get(Calendar.MONTH) + 1
        val year = calendar.get(Calendar.YEAR)
        this.startDate = findStartDay(month, year).printCalendar()
        this.endDate = findEndDay(month, year).printCalendar()

        currentMonthStartDate = startDate
        currentMonethEndDate = endDate

        fetchMainSchedule()
    }

    /**
     * Called by both adapters' click handlers. It sets only the week range and leaves the month
     * bounds alone.
     */
    internal fun arrangeWeekData(calendar: Calendar) {
        this.startDate = findStartDayOfWeek(calendar).printCalendar()
        this.endDate = findEndDayOfWeek(calendar).printCalendar()


        fetchMainSchedule()
    }

    /**
     * Switches the action bar to the custom abs_layout view and sets its title to today's year and
     * month.
     */
    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0.0f
        val format = SimpleDateFormat("y/M", Locale.CHINESE)
        val currentDate = current.time

        supportActionBar?.title = format.format(currentDate)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.filter_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The filter item opens or closes the drawer on the end side.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.filter_item -> {
                if (drawerLayout_cal.isDrawerOpen(GravityCompat.END))
                    drawerLayout_cal.closeDrawer(GravityCompat.END)
                else
                    drawerLayout_cal.openDrawer(GravityCompat.END)
                return true
            }
            R.id.home -> {
                onBackPressed()
                return true
            }


        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Calls finish after the default handling so the activity closes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The up arrow goes through the same back path.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The header label combines the time string from dateSelected's milliseconds with its readable
     * date.
     */
    internal fun updateDateValue() {
        val date = this.dateSelected.getReadableDateString()
        val cal = Calendar.getInstance()
        cal.time = this.dateSelected
        val getTime = cal.timeInMillis.getTimeStringForCalendar(this)


        date_value.text = "$getTime $date"

    }

    private fun initialUi() {

        updateDateValue()

        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarlayout, verticalOffset ->
            val isExpanded = Math.abs(verticalOffset) - appBarlayout.totalScrollRange == 0
            if (isExpanded) {
                week_pager.visibility = View.VISIBLE
            } else {
                week_pager.visibility = View.GONE

            }
        })

        // A meeting opens MeetingInfoActivity with its ref_ID under MRB_ID. A project opens
        // ProjectManagerActivity with ref_ID under PROJECT_ID, marked as a calendar launch. A task
        // opens WorkDetailMainActivity with ref_ID under JI_ID, progress "0" and an empty status.
        // Title items do nothing.
        groupAdapter.setOnItemClickListener { item, _ ->
            when(item) {
                is MeetingEventList -> {
                    val intent = Intent(this, MeetingInfoActivity::class.java)
                    intent.putExtra(MRB_ID, item.item.ref_ID)
                    startActivity(intent)
                }
                is ProjectEventList -> {
                    val intent = Intent(this, ProjectManagerActivity::class.java)
                    intent.putExtra(PROJECT_ID, item.item.ref_ID)
                    intent.putExtra(PROJECT_TITLE, item.item.proj_Name)
                    intent.putExtra(FROM_CALENDAR, true)
                    startActivity(intent)
                }
                is TaskEventList -> {
                    val intent = Intent(this, WorkDetailMainActivity::class.java)
                    intent.putExtra(JI_ID, item.item.ref_ID)
                    intent.putExtra(PROGRESS, "0")
                    intent.putExtra(PROJECT_STATUS, "")
                    startActivity(intent)
                }

            }

        }

        // Every page change goes through monthGridUpdate, which ignores repeats of the current
        // page.
        viewpager_month.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(pos: Int) {}

            override fun onPageScrolled(pos: Int, posOffset: Float, posOffsetPixels: Int) {}

            override fun onPageSelected(pos: Int) {
                monthGridUpdate(pos)
            }
        })

        week_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(pos: Int) {}

            override fun onPageScrolled(pos: Int, posOffset: Float, posOffsetPixels: Int) {}

            override fun onPageSelected(pos: Int) {
                weekGridUpdate(pos)
            }
        })


        // Tapping a row toggles its checkbox, which fires that checkbox's change listener below.
        linear_o.setOnClickListener { _ ->
            checkbox_o.toggle()
        }
        linear_y.setOnClickListener { _ ->
            checkbox_y.toggle()
        }
        linear_g.setOnClickListener { _ ->
            checkbox_g.toggle()
        }

        // checkbox_g drives projects, checkbox_o meetings and checkbox_y tasks.
        checkbox_g.setOnCheckedChangeListener { _, isChecked ->
            projectToggle = isChecked
        }

        checkbox_o.setOnCheckedChangeListener { _, isChecked ->
            meetingToggle = isChecked
        }

        checkbox_y.setOnCheckedChangeListener { _, isChecked ->
            taskToggle = isChecked
        }


        // Closing the drawer forces a refetch of the current month page so the new toggles apply
        // to the grid. When isUpdateMonthOnly is false, the month result also refetches the week
        // and the list.
        drawerLayout_cal.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerClosed(p0: View) {
                isToggleFilter = true
                monthGridUpdate(currentItem)
            }

            override fun onDrawerOpened(p0: View) {
            }

            override fun onDrawerSlide(p0: View, p1: Float) {
            }

            override fun onDrawerStateChanged(p0: Int) {
            }

        })

    }

    /**
     * The month is counted from today by the page's distance from 500; for example, page 498 is
     * two months back. monthGridLastClick is reset to 0 so the next click clears the first cell
     * and not an index from the previous month.
     */
    private fun monthGridUpdate(position: Int) {
        if (currentItem != position || isToggleFilter) {
            val fIns = Calendar.getInstance()
            fIns.add(Calendar.MONTH, position - IINITIAL_MONTH)
            val format = SimpleDateFormat("y/M", Locale.CHINESE)
            val date = fIns.time

            tvTitle_cal.text = format.format(date)

            val month = fIns.get(Calendar.MONTH) + 1
            val year = fIns.get(Calendar.YEAR)
            startDate = findStartDay(month, year).printCalendar()
            endDate = findEndDay(month, year).printCalendar()

            currentMonthStartDate = startDate
            currentMonethEndDate = endDate

            currentItem = position
            monthGridLastClick = 0

            isToggleFilter = false

            fetchMainSchedule()
        }
    }

    /**
     * Moves from today by seven days per page away from 500, so page 501 is next week.
     * isWeekpageChanged lets updateResult carry the month pager along.
     */
    private fun weekGridUpdate(position: Int) {
        if (currentItemWeek != position) {
            val fIns = Calendar.getInstance()
            fIns.add(Calendar.DATE, (position - IINITIAL_MONTH) * 7)
            startDate = findStartDayOfWeek(fIns).printCalendar()
            endDate = findEndDayOfWeek(fIns).printCalendar()

            isWeekpageChanged = true
            currentItemWeek = position
            fetchMainSchedule()
        }
    }

    /**
     * Blocks touches on the whole window while the spinner runs. endRotationProgress, which the
     * update methods call, must follow, or the screen stays untouchable.
     */
    fun startRotationProgress() {
        rotateloading_calendar.start()
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }


    fun endRotationProgress() {
        rotateloading_calendar.stop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * All 998 pages draw the same data list, which is refetched whenever the page changes.
     * lastClickIndex is the cell that is highlighted in this adapter.
     */
    inner class DPageViewAdapter(val context: Context, val data: List<ComposeCardData>) : PagerAdapter() {
        private val INFINITE = 998
        var lastClickIndex = 0

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun getCount(): Int {
            return INFINITE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            // Cards are added in data order, so a cell's child index equals its data index, which
            // the getChildAt calls in the click handlers rely on.
            val pager = LayoutInflater.from(context).inflate(R.layout.calender_view, container, false).also { view ->
                container.addView(view)
                data.forEachIndexed { index, composeCardData ->
                    val card = createCardView(composeCardData.date, index, composeCardData.dateValue)
                    addEventView(card, composeCardData.events)

                    fun getCurrentDateFormatted(): String {
                        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)
                        val cal = Calendar.getInstance()
                        return sdf.format(cal.time)
                    }

                    // Today's cell becomes the starting lastClickIndex, so the first click clears
                    // it.
                    if (composeCardData.dateValue == getCurrentDateFormatted()) {
                        lastClickIndex = index
                    }

                    // Parses the cell's date and moves the highlight from lastClickIndex to this
                    // cell. It also clears the cell last highlighted from the week strip; that
                    // call is wrapped because getChildAt returns null for an index outside the
                    // grid. The handler then fetches the clicked day's week, which refreshes the
                    // strip and the list.
                    card.setOnClickListener {

                        val format = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)
                        val date = format.parse(composeCardData.dateValue)

                        view.findViewById<GridLayout>(R.id.grid_of_card).getChildAt(lastClickIndex).setBackgroundColor(0)
                        view.findViewById<GridLayout>(R.id.grid_of_card).getChildAt(index).setBackgroundColor(Color.parseColor("#80426298"))
                        try {
                            view.findViewById<GridLayout>(R.id.grid_of_card).getChildAt(monthGridLastClick).setBackgroundColor(0)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        lastClickIndex = index
                        monthGridLastClick = index
                        dateSelected = date

                        updateDateValue()

                        var selectedDateTime = Calendar.getInstance()
                        selectedDateTime.time = dateSelected
                        arrangeWeekData(selectedDateTime)

                    }
                    view.findViewById<GridLayout>(R.id.grid_of_card).addView(card)
                }

            }
            return pager
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View?)
        }

    }

    /**
     * Builds the week strip the same way as the month grid. The cell matching dateSelected starts
     * highlighted, so the selection survives a rebuild.
     */
    inner class WeekViewAdapter(val context: Context, val data: List<ComposeCardData>) : PagerAdapter() {
        private val INFINITE = 998
        var lastClickIndex = 0

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun getCount(): Int {
            return INFINITE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {


            val pager = LayoutInflater.from(context).inflate(R.layout.calendar_week_calendar_view, container, false).also { view ->
                container.addView(view)
                data.forEachIndexed { index, composeCardData ->
                    val card = createCardView(composeCardData.date, index, composeCardData.dateValue)
                    addEventView(card, composeCardData.events)

                    fun DateSelected(date: Date): String {
                        val df = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)
                        return df.format(date)
                    }

                    if (composeCardData.dateValue == DateSelected(dateSelected)) {
                        lastClickIndex = index
                        card.setBackgroundColor(Color.parseColor("#80426298"))
                    }

                    card.setOnClickListener {

                        val format = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)
                        val date = format.parse(composeCardData.dateValue)

                        view.findViewById<GridLayout>(R.id.grid_of_week).getChildAt(lastClickIndex).setBackgroundColor(0)
                        view.findViewById<GridLayout>(R.id.grid_of_week).getChildAt(index).setBackgroundColor(Color.parseColor("#80426298"))

                        lastClickIndex = index
                        dateSelected = date

                        // Finds the month cell with the same date so the selection shows in the
                        // month grid too. If there is no match, index 0 is used. The
                        // activity-level findViewById returns the first grid_of_card in the view
                        // hierarchy.
                        val findLastClick = composeCardDatas.indexOfLast {
                            it.dateValue == composeCardData.dateValue
                        }

                        val month_index = if (findLastClick == -1) 0 else findLastClick
                        try {
                            findViewById<GridLayout>(R.id.grid_of_card).getChildAt(monthGridLastClick).setBackgroundColor(0)

                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                        try {
                            findViewById<GridLayout>(R.id.grid_of_card).getChildAt(month_index).setBackgroundColor(Color.parseColor("#80426298"))
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                        monthGridLastClick = month_index

                        updateDateValue()

                        var selectedDateTime = Calendar.getInstance()
                        selectedDateTime.time = dateSelected
                        // The clicked day lies in the shown week, so this refetch redraws the
                        // strip and then loads that day's events.
                        arrangeWeekData(selectedDateTime)

                    }
                    view.findViewById<GridLayout>(R.id.grid_of_week).addView(card)
                }

            }
            return pager
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View?)
        }

    }

    /**
     * Month-grid cell last highlighted. Both adapters share it, so a click in either grid can
     * clear the other grid's highlight.
     */
    var monthGridLastClick = 0

    /**
     * Wraps endRotationProgress in runOnUiThread for callers that are not on the main thread.
     */
    fun terminateRotatin() {
        runOnUiThread {
            endRotationProgress()
        }
    }


    /**
     * i is the cell's position in the grid, and i % 7 is its column: column 0 matches the Sunday
     * header and column 6 the Saturday header. For example, index 13 gives 6, so the text gets the
     * Saturday color.
     */
    private fun createCardView(date: Int, i: Int, value: String): View {
        val cardView = layoutInflater.inflate(R.layout.calendar_card_layout, null)


        val mCardView = cardView.findViewById<CardView>(R.id.card_view)

        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay
                .getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels

        println(width)
        val currentWidth = displayMetrics.widthPixels

        // Same width formula as the weekday headers, so cards line up under them.
        val currentWidthForCard = (currentWidth - 70) / 7

        mCardView.layoutParams.width = currentWidthForCard

        val dateText = cardView.findViewById<TextView>(R.id.date_textview)
        dateText.text = date.toString()


        val i = i % 7

        if (i == 0) {
            dateText.setTextColor(resources.getColor(R.color.sunday_color))
        } else if (i == 6) {
            dateText.setTextColor(resources.getColor(R.color.saturday_color))
        }

        val format = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)
        val date = format.parse(value)



        // Date.month counts from zero, like Calendar.MONTH. Days outside the month of the month
        // pager's current page get translucent white text, but the weekend columns keep their
        // colors.
        val shownMonth = Calendar.getInstance()
        shownMonth.add(Calendar.MONTH, currentItem - IINITIAL_MONTH)
        if (date.month != shownMonth.get(Calendar.MONTH)) {
            dateText.setTextColor(Color.parseColor("#80ffffff"))
            if (i == 0) {
                dateText.setTextColor(resources.getColor(R.color.sunday_color))
            } else if (i == 6) {
                dateText.setTextColor(resources.getColor(R.color.saturday_color))

            }
        }

        fun getCurrentDateFormatted(): String {
            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)

            return sdf.format(current.time)
        }

        // Today's cell has its date and event area shaded.
        if (getCurrentDateFormatted() == value) {
            dateText.setBackgroundColor(Color.parseColor("#80426298"))
            mCardView.findViewById<LinearLayout>(R.id.event_container).setBackgroundColor(Color.parseColor("#80213B69"))
        }



        return cardView

    }

    /**
     * One shared LayoutParams with 8 px side margins is applied to every marker. A kind whose
     * toggle is off gives null and is skipped.
     */
    private fun addEventView(card: View, events: List<String>) {
        val container = card.findViewById<LinearLayout>(R.id.event_container)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(8, 0, 8, 0)
        events.forEach { it ->

            createEventView(it)?.let { eventView ->
                eventView.layoutParams = params

                container.addView(eventView)
            }

        }
    }

    /**
     * Any label other than "Meeting" or "Project" falls through to the task layout; null means
     * that kind is filtered out.
     */
    private fun createEventView(event: String): View? {
        when (event) {
            "Meeting" -> {
                if (meetingToggle)
                    return layoutInflater.inflate(R.layout.calendar_meeting_event_layout, null)
            }
            "Project" -> {
                if (projectToggle)
                    return layoutInflater.inflate(R.layout.calendar_project_event, null)
            }
            else -> {
                if (taskToggle)
                    return layoutInflater.inflate(R.layout.calendar_task_event, null)
            }
        }
        return null
    }

}
