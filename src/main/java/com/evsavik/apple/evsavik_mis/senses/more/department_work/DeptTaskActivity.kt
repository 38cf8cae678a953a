/*
 * Shows department tasks in a tabbed ViewPager and keeps the active filters (date range, task
 * status, sort order, company, department, employee) in companion fields. Three spinners and a
 * drawer of chip groups mirror each other. Picking a spinner item writes the companion values and
 * ticks the matching chip. Picking a chip only records an index in flag1, flag2 or flag3 until
 * submit() turns those indexes into companion values and spinner selections. setUpFragments()
 * rebuilds the pager so the current filters take effect, and isSetFromFilter stops the spinners
 * from each rebuilding it while the drawer drives changes. Company, department and employee lists
 * come from the server over OkHttp and fill popup menus on the UI thread.
 */
package com.evsavik.apple.evsavik_mis.senses.more.department_work

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupMenu

import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.gson.GsonBuilder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook.Brook_Device
import com.evsavik.apple.evsavik_mis.Brook.get_isPad
import com.evsavik.apple.evsavik_mis.adapters.DeptPageViewAdapter
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.DatePickerForFilterDialogFragment
import com.evsavik.apple.evsavik_mis.dialog.YMPickerFragment
import com.evsavik.apple.evsavik_mis.extension.JobStatus
import com.evsavik.apple.evsavik_mis.extension.OrderDate
import com.evsavik.apple.evsavik_mis.extension.findEndDayOfWeek
import com.evsavik.apple.evsavik_mis.extension.findLastEndDayOfWeek
import com.evsavik.apple.evsavik_mis.extension.findLastStartDayOfWeek
import com.evsavik.apple.evsavik_mis.extension.findNextEndDayOfWeek
import com.evsavik.apple.evsavik_mis.extension.findNextStartDayOfWeek
import com.evsavik.apple.evsavik_mis.extension.findStartDayOfWeek
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getDateStringForFilterDisplayByCalendar
import com.evsavik.apple.evsavik_mis.extension.getDateStringForFilterParasByCalendar
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Company
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ManageDept
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ManageEmployee
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_dept_task.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Receives date-range results through onDateSet/onCancel from DatePickerForFilterDialogFragment;
 * the YMPickerFragment callback timePicked only prints a blank line.
 */
@Suppress("NAME_SHADOWING")
class DeptTaskActivity: BasicActivity(),DatePickerForFilterDialogFragment.DatePickerDialogListener , YMPickerFragment.MeetingTimePickerListener {


    private val TAG: String = DeptTaskActivity::class.java.simpleName
    /**
     * Index of the chosen chip in chipGroup1: 0 last week, 1 this week, 2 next week, 3 all, 4
     * custom range. It starts at 1 to match the spinner's initial this-week selection.
     */
    private var flag1 = 1
    /**
     * Index of the chosen chip in dept_filter_group, from 0 to 6, as mapped in its listener;
     * setupWithFlag2 turns it into itemStatus.
     */
    private var flag2 = 2
    /**
     * Index of the chosen sort chip: 0 latest update, 1 start date, 2 deadline. It starts at 2 to
     * match dept_updated.setSelection(2).
     */
    private var flag3 = 2
    /**
     * Saved before the adapter is replaced so the rebuilt pager reopens on the same tab.
     */
    private var currentItem = 0
    /**
     * True while the custom-range dialog, opened from date chip 5, is in progress. It stops a
     * second dialog from opening. It also tells onDateSet whether to update the spinner or only
     * the chip label.
     */
    private var isFromFilterSetMonth = false
    /**
     * Last custom range picked, or empty after a preset range. It is passed back to the dialog to
     * prefill it.
     */
    var startDateStr = ""
    var endDateStr = ""
    /**
     * Lets the first dept_progress selection callback pass without rebuilding the pager.
     */
    private var isInitial = true
    /**
     * Backing list of the date spinner: five fixed labels, plus an optional sixth entry at index 5
     * that holds the custom-range label.
     */
    private var dateArr = mutableListOf<String>()
    private lateinit var adapterDate: ArrayAdapter<String>
    /**
     * Shared HTTP client; onPause cancels the calls on its dispatcher.
     */
    private val client = ServerApi.evsavikHttpClient
    var dialogFragment: DatePickerForFilterDialogFragment? = null
    /**
     * Themed context for the three popup menus. It is set in onCreate before initialUi, because
     * setupEmployeeChip builds the menus from it.
     */
    private var wrapper: ContextThemeWrapper? = null
    private lateinit var companyPopupMenu: PopupMenu
    private lateinit var deptPopupMenu: PopupMenu
    private lateinit var employeePopupMenu: PopupMenu

    /**
     * deptModelList and employeeModelList keep the full records behind the popup titles, so a
     * clicked title can be matched back to its ids.
     */
    private val deptModelList = mutableListOf<ManageDept>()
    private val employeeModelList = mutableListOf<ManageEmployee>()
    private var companyList = mutableListOf<String>()
    private var departmentList = mutableListOf<String>()
    private var employeeList = mutableListOf<String>()

    /**
     * Filter state held statically, so it outlives a single activity instance. startDate/endDate
     * are yyyy/MM/dd strings, or empty for no range. itemStatus holds a JobStatus value, "ALL" or
     * "". orderBy holds an OrderDate value.
     */
    companion object {
        // Not assigned in this class; it must be initialised before fetchEmployee receives a
        // non-array body, or the access throws UninitializedPropertyAccessException.
        lateinit var deptProjectFragment: DeptProjectFragment
        // True while the filter drawer is open or submit() is running; the spinner listeners skip
        // setUpFragments while it is set, so the pager is rebuilt once.
        var isSetFromFilter = false
        var itemStatus = JobStatus.RUNNING.value
        var dataCompany = ""
        var dataDept = ""
        var dataEmpAccount = ""
        var startDate = ""
        var endDate = ""
        var orderBy = OrderDate.DATEE.value
    }



    /**
     * Because the companion fields survive between launches, each launch resets department,
     * employee and the drawer flag. The company defaults to the signed-in profile's
     * user_dept_name1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dept_task)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The !! throws if MainActivity has no current profile yet.
        dataCompany = MainActivity.currentEmployeeProfile!!.user_dept_name1
        dataDept = ""
        dataEmpAccount = ""
        isSetFromFilter = false
        wrapper = ContextThemeWrapper(this, R.style.MyPopupMenu)
        initialUi()
    }

    /**
     * Cancels queued and running calls on the client's dispatcher, so a late list response does
     * not pop up a menu after the screen is left.
     */
    override fun onPause() {
        super.onPause()
        client.getClientDispatcher().cancelAll()
    }

    /**
     * Chip listeners are attached before the spinners, so the chips that spinner callbacks tick
     * already update flag1–flag3.
     */
    private fun initialUi(){
        setupChipGroup()
        setupEmployeeChip()
        setupSpinner()
        dept_reset_filter.isAllCaps = false
        dept_reset_filter.setOnClickListener {
            resetAll()
        }
        dept_confirm_filter.isAllCaps = false
        dept_confirm_filter.setOnClickListener {
            submit()
        }
    }


    /**
     * Replaces the adapter with a fresh DeptPageViewAdapter, clearing the old one first. It then
     * re-links the tab bar, sets the page transformer and restores the saved tab index.
     */
    private fun setUpFragments(){
        currentItem = dept_task_viewpager.currentItem
        dept_task_viewpager.adapter = null

        dept_task_viewpager.adapter  = DeptPageViewAdapter(supportFragmentManager,this)
        dept_task_tabbar.setupWithViewPager(dept_task_viewpager)
        dept_task_viewpager.setPageTransformer(true, ZoomOutPageTransformer())
        dept_task_viewpager.currentItem = currentItem
    }

    /**
     * Asks for the departments of dataCompany. The callback runs on an OkHttp thread, so
     * displayDeptMenu switches to the UI thread. On failure, or on a body that is not an array,
     * nothing is shown.
     */
    private fun fetchDept(){
        // dataCompany is URL-encoded before it is inserted into the query.
        val request = urlGetRequestBuilder("$YAMANIAPI/api/Employee/GetDeptList_ForManager?DataCompany=${URLEncoder.encode(dataCompany, "UTF-8")}&returnJSON=true")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {

                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                Log.d(TAG,body)
                // Only a body that starts with '[' is parsed as a JSON array; anything else is
                // skipped. The !! throws if getResponseBodyString returns null.
                if(body!!.isNotEmpty() && body[0] == '['){
                    val list = gson.fromJson(body, Array<ManageDept>::class.java).toList()
                    displayDeptMenu(list)
                }
            }
        })

    }

    /**
     * Sends both the company and dataDept. dataDept is empty until a department is picked, or
     * "ID2/ID3" for a sub-department.
     */
    private fun fetchEmployee(){

        val request = urlGetRequestBuilder("$YAMANIAPI/api/Employee/GetEmpList_ForManager?DataCompany=${URLEncoder.encode(dataCompany, "UTF-8")}&DataDept=${URLEncoder.encode(dataDept, "UTF-8")}&returnJSON=true")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {

                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                Log.d(TAG,body)
                if(body!!.isNotEmpty() && body[0] == '['){
                    val list = gson.fromJson(body, Array<ManageEmployee>::class.java).toList()
                    displayEmpMenu(list)
                }else{
                    // Unlike the company and department lookups, an empty or non-array employee
                    // response shows the noBody message.
                    deptProjectFragment.showMessage(this@DeptTaskActivity.resources.getString(R.string.noBody))
                }
            }
        })
    }

    /**
     * Takes no filter parameters; the chosen company name is later sent as DataCompany by
     * fetchDept and fetchEmployee.
     */
    private fun fetchCompany(){
        val request = urlGetRequestBuilder("$YAMANIAPI/api/Employee/GetCompanyList?returnJSON=true")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call, response: Response) {

                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                Log.d(TAG,body)
                if(body!!.isNotEmpty() && body[0] == '['){
                    val list = gson.fromJson(body, Array<Company>::class.java).toList()
                    displayCompanyMenu(list)
                }
            }
        })
    }



    /**
     * Routes the R.id.home item to the same back handling as onSupportNavigateUp; other items go
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

     override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Fills the three spinners and wires the drawer button. It then sets the initial selections,
     * which write the companion defaults: date 1 (this week), progress 1 (RUNNING), order 2
     * (deadline).
     */
    private fun setupSpinner() {

        dateArr.clear()
        dateArr.addAll(mutableListOf(
            this.resources.getString(R.string.last_week),
            this.resources.getString(R.string.this_week),
            this.resources.getString(R.string.next_week),
            this.resources.getString(R.string.all),
            this.resources.getString(R.string.set_month)
        ))
        // The adapter keeps a reference to dateArr, so later edits to the list appear after
        // notifyDataSetChanged.
        adapterDate = ArrayAdapter<String>(this, R.layout.spinner_item, dateArr)

        val adapterProgress =
            ArrayAdapter.createFromResource(
                this,
                R.array.dept_progress_selected,
                R.layout.spinner_item
            )

        val adapterUpdated =
            ArrayAdapter.createFromResource(
                this,
                R.array.dept_updated_selected,
                R.layout.spinner_item
            )

        dept_date.adapter = adapterDate
        dept_progress.adapter = adapterProgress
        dept_updated.adapter = adapterUpdated

        // The button toggles the drawer; isSetFromFilter is true only while it is open.
        dept_filter_button.setOnClickListener {
            if(drawerLayout_dept.isDrawerOpen(GravityCompat.END)){
                isSetFromFilter = false
                drawerLayout_dept.closeDrawer(GravityCompat.END)
            }else{
                isSetFromFilter = true
                drawerLayout_dept.openDrawer(GravityCompat.END)
            }
        }
        // Closing the drawer by any means, including swipe, submit or the button, clears
        // isSetFromFilter.
        drawerLayout_dept.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                isSetFromFilter = false
            }
        })

        dept_date.onItemSelectedListener = object  : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
                println("")
            }
            @SuppressLint("SetTextI18n")
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Index 5 is the custom-range entry; its dates were already stored by onDateSet,
                // so nothing is recomputed. Choosing any other entry drops that sixth item. For
                // example, a six-item list with "this week" chosen loses index 5 and returns to
                // five items.
                if(position == 5){
                    return
                }else if(dateArr.size > 5){
                    dateArr.removeAt(5)
                }

                val setMonthStr = resources.getString(R.string.set_month)
                var cal: Calendar? = Calendar.getInstance()
                // Dates are formatted as four-digit year, two-digit month and day, separated by
                // slashes, the same form used by resetAll and setupWithFlag1.
                val dateSdf = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)
                when(position){
                    0->{
                        startDateStr = ""
                        endDateStr = ""
                        // Previous week's start and end, computed from the same Calendar by the
                        // extension helpers.
                        startDate = dateSdf.format(cal!!.findLastStartDayOfWeek().time)
                        endDate = dateSdf.format(cal.findLastEndDayOfWeek().time)
                        dept_chip_filter_date_1.isChecked = true
                        // Entry 4 gets back its plain set-month label.
                        dateArr[4] = setMonthStr
                        adapterDate.notifyDataSetChanged()
                        // While the drawer is open, only the chip is synced; submit() does the
                        // rebuild.
                        if(!isSetFromFilter){
                            setUpFragments()
                        }
                    }
                    1->{
                        startDateStr = ""
                        endDateStr = ""
                        startDate = dateSdf.format(cal!!.findStartDayOfWeek().time)
                        endDate = dateSdf.format(cal.findEndDayOfWeek().time)
                        dept_chip_filter_date_2.isChecked = true
                        dateArr[4] = setMonthStr

                        adapterDate.notifyDataSetChanged()
                        if(!isSetFromFilter){
                            setUpFragments()
                        }
                    }
                    2->{
                        startDateStr = ""
                        endDateStr = ""
                        startDate = dateSdf.format(cal!!.findNextStartDayOfWeek().time)
                        endDate = dateSdf.format(cal.findNextEndDayOfWeek().time)
                        dept_chip_filter_date_3.isChecked = true
                        dateArr[4] = setMonthStr

                        adapterDate.notifyDataSetChanged()
                        if(!isSetFromFilter){
                            setUpFragments()
                        }
                    }
                    3->{
                        startDateStr = ""
                        endDateStr = ""
                        // "All" clears both dates to empty strings.
                        startDate = ""
                        endDate = ""
                        dept_chip_filter_date_4.isChecked = true
                        dateArr[4] = setMonthStr

                        adapterDate.notifyDataSetChanged()
                        if(!isSetFromFilter){
                            setUpFragments()
                        }
                    }

                    // Entry 4 does not set dates. Ticking chip 5 makes the chipGroup1 listener
                    // open the range dialog, unless a dialog flow is already in progress.
                    4->{
                        if(!isFromFilterSetMonth){
                            println()
                            dept_chip_filter_date_5.isChecked = true
                        }
                    }
                }
            }

        }
        dept_date.setSelection(1)


        dept_progress.onItemSelectedListener = object  : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // Spinner positions 0–3 map to JobStatus values and 4 to the literal "ALL"; the
                // matching drawer chip is ticked too.
                when(position){
                    0-> {
                        itemStatus = JobStatus.UNRUN.value
                        chip_dept_no_start.isChecked = true
                    }
                    1-> {
                        itemStatus = JobStatus.RUNNING.value
                        chip_dept_in_progress.isChecked = true
                    }
                    2-> {
                        itemStatus = JobStatus.FINISH.value
                        chip_dept_complete.isChecked = true
                    }
                    3->     {
                        itemStatus = JobStatus.INTERRUPT.value
                        chip_dept_pending.isChecked = true
                    }
                    4->{
                        itemStatus = "ALL"
                        chip_dept_all.isChecked = true
                    }
                }
                // The first callback only clears isInitial. Later ones rebuild unless the drawer
                // is driving the change.
                if(!isInitial && !isSetFromFilter){
                    setUpFragments()
                }else{
                    isInitial = false
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        dept_progress.setSelection(1)


        dept_updated.onItemSelectedListener = object  : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // Positions 0–2 map to latest update, start date and deadline ordering. The
                // initial selection also rebuilds, because this listener has no isInitial guard.
                when(position){
                    0-> {
                        orderBy = OrderDate.UPDATE.value
                        dept_filter_latest_update.isChecked = true
                    }
                    1-> {
                        orderBy = OrderDate.DATES.value
                        dept_filter_start_date.isChecked = true
                    }
                    2-> {
                        orderBy = OrderDate.DATEE.value
                        dept_filter_deadline.isChecked = true
                    }
                }
                if(!isSetFromFilter){
                    setUpFragments()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        dept_updated.setSelection(2)

    }

    /**
     * The parameters share names with the companion fields, hence the Companion. qualifier. Both
     * the companion values and the prefill strings are updated.
     */
    override fun onDateSet(
        startDate: String,
        endDate: String,
        start: Calendar,
        end: Calendar
    ) {


        Companion.startDate = startDate
        Companion.endDate = endDate
        startDateStr = startDate
        endDateStr = endDate
        // When the dialog was opened from chip 5 with the drawer closed, the range label is added
        // as index 5 or replaces it, and the pager is rebuilt. Otherwise, only chip 5 shows the
        // range, and setupWithFlag1 later copies that label into the spinner.
        if(isFromFilterSetMonth && !isSetFromFilter){
            if(dateArr.size == 5){
                // Both branches use the Display formatter, so the label looks the same whether or
                // not slot 5 already existed.
                dateArr.add(5,"${start.getDateStringForFilterDisplayByCalendar()} - ${end.getDateStringForFilterDisplayByCalendar()}")
            }else{
                dateArr[5] = "${start.getDateStringForFilterDisplayByCalendar()} - ${end.getDateStringForFilterDisplayByCalendar()}"
            }
            adapterDate.notifyDataSetChanged()
            if(!isSetFromFilter){
                setUpFragments()
            }

            // After 1 s, the flag is cleared before chip 5 is unticked. The unticking reaches
            // chipGroup1 with checkedId -1 and flag1 4, and that branch then selects spinner entry
            // 5 because the flag is already false.
            Handler().postDelayed({
                isFromFilterSetMonth = false
                dept_chip_filter_date_5.isChecked = false
            },1000)

        }else{
            isFromFilterSetMonth = false
            // Drawer path: the chip label is the only visible change until submit().
            dept_chip_filter_date_5.text = "${start.getDateStringForFilterDisplayByCalendar()} - ${end.getDateStringForFilterDisplayByCalendar()}"
        }
    }

    /**
     * Clears the prefill strings and empties entry 5, adding it if missing. The companion
     * startDate/endDate keep their previous values.
     */
    override fun onCancel() {
        startDateStr = ""
        endDateStr = ""
        if(dateArr.size == 5){
            dateArr.add(5,"")
        }else{
            dateArr[5] = ""
        }
        adapterDate.notifyDataSetChanged()
        if(!isSetFromFilter){
            setUpFragments()
        }

        Handler().postDelayed({
            isFromFilterSetMonth = false
            dept_chip_filter_date_5.isChecked = false
        },1000)
    }

    /**
     * Required by MeetingTimePickerListener; it only prints an empty line.
     */
    override fun timePicked(startTime: String, endTime: String) {
        println()
    }
    /**
     * Each picker button fetches a fresh list and shows its popup when the response arrives; the
     * popups are anchored to the buttons.
     */
    private fun setupEmployeeChip() {
        dept_filter_company.setOnClickListener {
            fetchCompany()
        }

        dept_filter_dept.setOnClickListener {
            fetchDept()
        }

        dept_filter_employee.setOnClickListener {
            fetchEmployee()
        }

        companyPopupMenu = PopupMenu(wrapper, dept_filter_company)
        deptPopupMenu = PopupMenu(wrapper, dept_filter_dept)
        employeePopupMenu = PopupMenu(wrapper, dept_filter_employee)

        // resetEmployeeSelect runs first because it also empties dataCompany; the new company is
        // stored after it, and department and employee stay cleared.
        companyPopupMenu.setOnMenuItemClickListener { item ->
            resetEmployeeSelect()
            val selectedCompany = item.title.toString()
            dept_filter_company.text = "$selectedCompany ▾"
            dataCompany = selectedCompany
            true
        }

        deptPopupMenu.setOnMenuItemClickListener { item ->
            val selectedDept = item.title.toString()
            dept_filter_dept.text = "$selectedDept ▾"
            // Rebuilds each record's title the way displayDeptMenu does (Name2, or Name2/Name3
            // when Name3 is non-empty) to find the clicked record. first() takes the earliest
            // match and throws NoSuchElementException if none matches.
            val dept = deptModelList.filter {
                if (it.user_Dept_Name3 == ""){
                    it.user_Dept_Name2 == selectedDept
                }else {
                    "${it.user_Dept_Name2}/${it.user_Dept_Name3}" == selectedDept
                }
            }.first()
            // A new department invalidates the chosen employee, so the account and button label
            // are reset.
            dataEmpAccount = ""
            dept_filter_employee.text = resources.getString(R.string.dept_company_employee)
            // dataDept uses the same shape as the title but with ids: user_Dept_ID2 alone, or
            // user_Dept_ID2/user_Dept_ID3.
            if (dept.user_Dept_Name3 == ""){
                dataDept = dept.user_Dept_ID2
            }else{
                dataDept = "${dept.user_Dept_ID2}/${dept.user_Dept_ID3}"
            }
            true
        }

        employeePopupMenu.setOnMenuItemClickListener { item ->
            val selectedEmp = item.title.toString()
            dept_filter_employee.text = "$selectedEmp ▾"
            // Looks up the account by display name; with duplicate names, the first record wins.
            dataEmpAccount = employeeModelList.filter {
                it.user_Name == selectedEmp
            }.first().user_Account
            true
        }
    }
    /**
     * Runs on the UI thread because it is called from an OkHttp callback. It clears and refills
     * the menu each time, using co_ename0 as the title.
     */
    @SuppressLint("SetTextI18n")
    private fun displayCompanyMenu(companies: List<Company>) = runOnUiThread {
        companyList.clear()
        companyPopupMenu.menu.clear()
        companyList.addAll(companies.map { it.co_ename0 })

        companyList.forEach {
            companyPopupMenu.menu.add(it)
        }
        companyPopupMenu.show()
    }

    /**
     * Stores the records for later matching and lists Name2, or Name2/Name3 when Name3 is
     * non-empty, as menu titles.
     */
    @SuppressLint("SetTextI18n")
    private fun displayDeptMenu(depts: List<ManageDept>) = runOnUiThread {
        deptModelList.clear()
        departmentList.clear()
        deptPopupMenu.menu.clear()
        deptModelList.addAll(depts)
        departmentList.addAll(depts.map {
            if (it.user_Dept_Name3 == "") {
                it.user_Dept_Name2
            } else {
                "${it.user_Dept_Name2}/${it.user_Dept_Name3}"
            }
        })

        departmentList.forEach {
            deptPopupMenu.menu.add(it)
        }

        deptPopupMenu.show()
    }

    /**
     * Stores the employee records and lists their user_Name values; the click handler maps a name
     * back to user_Account.
     */
    @SuppressLint("SetTextI18n")
    private fun displayEmpMenu(employees: List<ManageEmployee>) = runOnUiThread {
        employeeList.clear()
        employeeModelList.clear()
        employeePopupMenu.menu.clear()
        employeeModelList.addAll(employees)
        employeeList.addAll(employees.map { it.user_Name })

        employeeList.forEach {
            employeePopupMenu.menu.add(it)
        }

        employeePopupMenu.show()
    }
    /**
     * Clears all three selections, including the company, and restores the placeholder labels.
     * After resetAll, dataCompany stays empty until a company is picked again.
     */
    @SuppressLint("SetTextI18n")
    private fun resetEmployeeSelect(){
        dept_filter_company.text = resources.getString(R.string.dept_company_location)
        dept_filter_dept.text = resources.getString(R.string.dept_company_dept)
        dept_filter_employee.text = resources.getString(R.string.dept_company_employee)
        dataEmpAccount = ""
        dataDept = ""
        dataCompany = ""
    }
    /**
     * Wires the three drawer chip groups; their listeners only update flag1–flag3 and the chip
     * state, and submit() applies them.
     */
    private fun setupChipGroup() {


        chipGroup1.setOnCheckedChangeListener { _, checkedId ->
            for (i in 0 until chipGroup1.childCount) {
                chipGroup1.getChildAt(i)
            }

            // Any preset chip (1–4) restores chip 5's plain label and ends a pending custom-range
            // flow.
            val setMonthStr = resources.getString(R.string.set_month)
            when (checkedId) {
                R.id.dept_chip_filter_date_1 -> {
                    dept_chip_filter_date_5.text = setMonthStr
                    flag1 = 0
                    isFromFilterSetMonth = false
                }
                R.id.dept_chip_filter_date_2 -> {
                    dept_chip_filter_date_5.text = setMonthStr
                    flag1 = 1
                    isFromFilterSetMonth = false
                }
                R.id.dept_chip_filter_date_3 -> {
                    dept_chip_filter_date_5.text = setMonthStr
                    flag1 = 2
                    isFromFilterSetMonth = false

                }
                R.id.dept_chip_filter_date_4 -> {
                    dept_chip_filter_date_5.text = setMonthStr
                    flag1 = 3
                    isFromFilterSetMonth = false

                }
                // Chip 5 opens a non-cancelable range dialog unless one is already in progress.
                // When a custom range exists, it is passed to the dialog after 500 ms.
                R.id.dept_chip_filter_date_5 -> {

                    if(!isFromFilterSetMonth) {
                        isFromFilterSetMonth = true
                        dialogFragment = DatePickerForFilterDialogFragment()
                        dialogFragment!!.isCancelable = false
                        dialogFragment!!.show(supportFragmentManager, "DatePickerForFilterDialogFragment")
                        flag1 = 4
                        if(startDateStr != ""){
                            Handler().postDelayed({
                                dialogFragment!!.setDate(startDateStr,endDateStr)
                            },500)
                        }
                    }
                }
                else -> {
                    // Do nothing
                }
            }

            // -1 means no chip is checked. The chip matching flag1 is ticked again, so one date
            // chip stays selected. For flag1 4, the spinner moves to the custom entry instead, but
            // only when no dialog flow is active and the drawer is closed.
            if(checkedId == -1){
                when(flag1){
                    0->{
                        dept_chip_filter_date_1.isChecked = true
                        dept_chip_filter_date_5.text = setMonthStr
                        flag1 = 0
                    }
                    1->{
                        dept_chip_filter_date_2.isChecked = true
                        dept_chip_filter_date_5.text = setMonthStr
                        flag1 = 1
                    }
                    2->{
                        dept_chip_filter_date_3.isChecked = true
                        dept_chip_filter_date_5.text = setMonthStr
                        flag1 = 2
                    }
                    3->{
                        dept_chip_filter_date_4.isChecked = true
                        dept_chip_filter_date_5.text = setMonthStr
                        flag1 = 3
                    }
                    4->{
                        if(!isFromFilterSetMonth && !isSetFromFilter) {
                            flag1 = 4
                            dept_date.setSelection(5)
                        }

                    }
                }
            }
        }

        // The checked chip is made unclickable, so tapping it cannot leave the group with nothing
        // selected.
        dept_filter_group.setOnCheckedChangeListener { group, checkedId ->
            for (i in 0 until dept_filter_group.childCount) {
                val chip = dept_filter_group.getChildAt(i)
                chip.isClickable = (chip.id != dept_filter_group.checkedChipId)
            }

            when (checkedId) {
                // Indexes 0, 1 and 3 all become RUNNING in setupWithFlag2; the others map
                // one-to-one to a status.
                R.id.chip_dept_delay_non_start -> {
                    flag2 = 0
                }
                R.id.chip_dept_delay_incomplete -> {
                    flag2 = 1
                }
                R.id.chip_dept_no_start -> {
                    flag2 = 2
                }
                R.id.chip_dept_in_progress -> {
                    flag2 = 3
                }
                R.id.chip_dept_complete -> {
                    flag2 = 4
                }
                R.id.chip_dept_all -> {
                    flag2 = 5
                }
                R.id.chip_dept_pending -> {
                    flag2 = 6
                }
            }
        }

        // Same one-always-selected rule for the sort chips; flag3 follows the order used by
        // dept_updated.
        status_filter_group.setOnCheckedChangeListener { group, checkedId ->
            for (i in 0 until status_filter_group.childCount) {
                val chip = status_filter_group.getChildAt(i)
                chip.isClickable = (chip.id != status_filter_group.checkedChipId)
            }

            when (checkedId) {
                R.id.dept_filter_latest_update -> {
                    flag3 = 0
                }
                R.id.dept_filter_start_date -> {
                    flag3 = 1
                }
                R.id.dept_filter_deadline -> {
                    flag3 = 2
                }
            }
        }
        Brook_Device().getDisplaySizeW(this)

        get_isPad()
    }


    /**
     * Restores the chips and companion values to this week, RUNNING and deadline ordering, and
     * clears company, department and employee. The pager is not rebuilt here; that happens on
     * submit() or a spinner change.
     */
    private fun resetAll() {
        resetEmployeeSelect()
        val setMonthStr = resources.getString(R.string.set_month)
        dept_chip_filter_date_5.text = setMonthStr
        dept_chip_filter_date_2.isChecked = true
        // Both chip_dept_in_progress and chip_dept_no_start are checked here. If they share a
        // single-selection group, only the last one stays checked, so chip_dept_in_progress is
        // checked last to match itemStatus RUNNING.
        chip_dept_no_start.isChecked = true
        chip_dept_in_progress.isChecked = true
        dept_filter_deadline.isChecked = true

        // The companion dates are set here directly, since re-ticking chip 2 only updates flag1.
        val cal = Calendar.getInstance()
        val dateSdf = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)
        startDate = dateSdf.format(cal.findStartDayOfWeek().time)
        endDate = dateSdf.format(cal.findEndDayOfWeek().time)
        itemStatus = JobStatus.RUNNING.value
        orderBy = OrderDate.DATEE.value
    }

    /**
     * isSetFromFilter is set first, so spinner callbacks caused by the setSelection calls in
     * setupWithFlag1–3 skip their own rebuild while it is still true. The single setUpFragments
     * call then applies everything.
     */
    private fun submit(){
        isSetFromFilter = true

        setupWithFlag1()
        setupWithFlag2()
        setupWithFlag3()

        drawerLayout_dept.closeDrawer(GravityCompat.END)
        setUpFragments()

    }

    /**
     * Converts flag1 into companion dates and a spinner selection. For a custom range, the dates
     * already came from onDateSet. After 500 ms, chip 5's label is copied into spinner entry 5.
     * After another 500 ms, chip 5 is unticked and entry 5 selected, by which time the drawer has
     * closed.
     */
    private fun setupWithFlag1() {

        var cal: Calendar? = Calendar.getInstance()
        val dateSdf = SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE)

        if(flag1 == 4){
            isFromFilterSetMonth = false
            Handler().postDelayed(
                {
                    if (dateArr.size == 5) {
                        dateArr.add(
                            5,
                            dept_chip_filter_date_5.text.toString()
                        )
                    } else {
                        dateArr[5] = dept_chip_filter_date_5.text.toString()
                    }
                    adapterDate.notifyDataSetChanged()

                    Handler().postDelayed({
                        dept_chip_filter_date_5.isChecked = false
                        dept_date.setSelection(5)
                    },500)

              },500)


        }
        // Cases 0–3 recompute the range from today and move the spinner to the same index.
        when (flag1) {
            0 -> {
                startDate = dateSdf.format(cal!!.findLastStartDayOfWeek().time)
                endDate = dateSdf.format(cal.findLastEndDayOfWeek().time)
                dept_date.setSelection(0)
            }
            1 -> {
                startDate = dateSdf.format(cal!!.findStartDayOfWeek().time)
                endDate = dateSdf.format(cal.findEndDayOfWeek().time)
                dept_date.setSelection(1)
            }
            2 -> {
                startDate = dateSdf.format(cal!!.findNextStartDayOfWeek().time)
                endDate = dateSdf.format(cal.findNextEndDayOfWeek().time)
                dept_date.setSelection(2)
            }
            3 -> {
                startDate = ""
                endDate = ""
                dept_date.setSelection(3)
            }
        }
    }

    /**
     * Converts flag2 into itemStatus and the matching progress position. Chip index 5 stores an
     * empty status while selecting spinner position 4.
     */
    private fun setupWithFlag2() {

        when (flag2) {
            0 -> {
                itemStatus = JobStatus.RUNNING.value
                dept_progress.setSelection(1)
            }
            1 -> {
                itemStatus = JobStatus.RUNNING.value
                dept_progress.setSelection(1)
            }
            2 -> {
                itemStatus = JobStatus.UNRUN.value
                dept_progress.setSelection(0)
            }
            3 -> {
                itemStatus = JobStatus.RUNNING.value
                dept_progress.setSelection(1)
            }
            4 -> {
                itemStatus = JobStatus.FINISH.value
                dept_progress.setSelection(2)
            }
            5 -> {
                itemStatus = ""
                dept_progress.setSelection(4)
            }
            6 -> {
                itemStatus = JobStatus.INTERRUPT.value
                dept_progress.setSelection(3)
            }
        }
    }

    /**
     * Converts flag3 into orderBy; the sort chip index equals the dept_updated position.
     */
    private fun setupWithFlag3() {

        when (flag3) {
            0 -> {
                orderBy = OrderDate.UPDATE.value
                dept_updated.setSelection(0)
            }
            1 -> {
                orderBy = OrderDate.DATES.value
                dept_updated.setSelection(1)
            }
            2 -> {
                orderBy = OrderDate.DATEE.value
                dept_updated.setSelection(2)
            }
        }
    }
}
