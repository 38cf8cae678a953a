/*
 * Collects a KPI filter (company, department, employee, KPI item, year and month or quarter mode)
 * and then opens DeptKpiManageActivity with it packed as a KpiFilterData extra. Each filter chip
 * fetches its choices from the server when tapped, parses the JSON array with Gson and shows a
 * PopupMenu on the UI thread. Picking a menu entry stores both the display text and the matching
 * ID or account in fields. The flags force an order: company before department, and department
 * before employee or item. The complete action stays disabled until a department is chosen.
 */
package com.evsavik.apple.evsavik_mis.senses.more.department_kpi

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.Brook._companyList
import com.evsavik.apple.evsavik_mis.Brook._currentActivity
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.KPI_FILTER_DATA
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Company
import com.evsavik.apple.evsavik_mis.model.data.evsavik.KpiFilterData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.KpiItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.KpiManageDept
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ManageEmployee
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.more.department_work.DeptTaskActivity
import kotlinx.android.synthetic.main.activity_dept_kpi.*
import okhttp3.Response
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DeptKpiActivity : BasicActivity() {
    private val TAG = DeptKpiActivity::class.java.simpleName
    private lateinit var wrapper: ContextThemeWrapper
    /**
     * Shared OkHttp client for the employee, department and company requests; getKPIItem goes
     * through _apiClass instead.
     */
    private val client = ServerApi.evsavikHttpClient

    // Data
    private val calendar = Calendar.getInstance()
    /**
     * Four-digit year string; setupYears calls toInt on it, so it must hold digits before
     * updateFilterUi runs.
     */
    private var year: String = ""
    /**
     * Filled once by setupYears, newest first: for current year N it holds N, N-1 … N-5.
     */
    private var selectedYears = mutableListOf<String>()
    /**
     * Number of years offered, counting the current one.
     */
    private val PREVIOUSE_YEAR = 6
    private lateinit var yearPopupMenu: PopupMenu
    /**
     * True in monthly mode; the KPI item chip only opens while this is set.
     */
    private var isSelecedByMonth = true

    /**
     * Kept alongside departmentList so a tapped menu title can be mapped back to its deptID.
     */
    private val deptModelList = mutableListOf<KpiManageDept>()
    private val employeeModelList = mutableListOf<ManageEmployee>()

    private var companyName = ""
    /**
     * Holds the deptID, not the display name; that is kept in deptRealName.
     */
    private var deptName = ""
    private var deptRealName = ""
    /**
     * Holds the selected user_Account; the visible name goes into employeeRealName.
     */
    private var employeeName = ""
    private var employeeRealName = ""
    /**
     * Holds the KPI_Item code of the chosen entry, not its description.
     */
    private var itemName = ""

    private var companyList = mutableListOf<String>()
    private var departmentList = mutableListOf<String>()
    private var employeeList = mutableListOf<String>()
    private var _kpiItem = mutableListOf<KpiItem>()

    /**
     * Assigned in onCreateOptionsMenu; the department listener writes to it, so the options menu
     * must exist before a department can be picked.
     */
    private lateinit var completeItem: MenuItem

    private lateinit var companyPopupMenu: PopupMenu
    private lateinit var deptPopupMenu: PopupMenu
    private lateinit var employeePopupMenu: PopupMenu
    private lateinit var itemPopupMenu: PopupMenu

    private var hasCompSelected: Boolean = false
    private var hasDeptSelected: Boolean = false
    private var hasEmpSelected: Boolean = false

    private lateinit var kpiFilterData: KpiFilterData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dept_kpi)

        // Portrait is forced only below Android O.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        Slidr.attach(this)
        val sdf = SimpleDateFormat("yyyy", Locale.CHINESE)
        year = sdf.format(calendar.time)
        // Styles the company, department and employee popups; the item and year popups use the
        // plain activity context.
        wrapper = ContextThemeWrapper(this, R.style.MyPopupMenu)

        initialAppBar()
        // setupEmployeeChip must run first, because it creates the popup menus that the chip
        // listeners show.
        setupEmployeeChip()
        updateFilterUi()
    }

    /**
     * Requests the KPI items for the selected department ID and puts a locally built entry, using
     * the localized "all" string, at index 0, so that entry always heads the menu. Replies that
     * are not arrays are only printed, so the menu does not open for them.
     */
    private fun getKPIItem() {
        val deptNo = deptName
        println(deptNo)
        _apiClass.get("$YAMANIAPI/api/kpi/GetKPIMngDeptItem?DeptNO=$deptNo&returnJSON=true",
                { _dataStr ->
                    val gson: Gson = GsonBuilder().create()
                    // A leading '[' is the test for a JSON array reply.
                    if (_dataStr.isNotEmpty() && _dataStr[0] == '[') {
                        _kpiItem = gson.fromJson(_dataStr, Array<KpiItem>::class.java).toMutableList()
                        val all = resources.getString(R.string.all)
                        val item = KpiItem("0", "All", all, "Month", "1", "1")
                        _kpiItem.add(0, item)
                        displayItemsMenu(_kpiItem)
                    } else {
                        println(_dataStr)
                    }
                }, {})
    }

    /**
     * Requests the employees for the chosen company name and department ID. A placeholder with an
     * empty account goes at index 0, so choosing it clears the employee filter. Failures and
     * replies that are not arrays leave the menu closed.
     */
    private fun fetchEmployee() {
        val request = urlGetRequestBuilder("$YAMANIAPI/api/Employee/GetEmpList_ForKPIDept?DataCompany=$companyName&KPIDept=$deptName&returnJSON=true")

        client.newCall(request).enqueue(object: okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                // A null body throws inside the OkHttp callback thread, not on the UI thread.
                val respBodyStr = response.getResponseBodyString() ?: throw NullPointerException()
                val gson = GsonBuilder().create()

                Log.d(TAG, respBodyStr)
                // Checking for an empty body first keeps the index-0 check in range.
                if (respBodyStr.isNotEmpty() && respBodyStr[0] == '[') {
                    val list = gson.fromJson(respBodyStr, Array<ManageEmployee>::class.java)
                        .toMutableList()
                        .apply { add(0, ManageEmployee("", "人員", "")) }
                    displayEmpMenu(list)
                }
            }
        })
    }

    /**
     * Lists the departments the current manager handles; the request sends no company parameter.
     */
    private fun fetchDept() {
        val request = urlGetRequestBuilder("$YAMANIAPI/api/KPI/GetKPIDept_ForManager?returnJSON=true")

        client.newCall(request).enqueue(object: okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                val respBodyStr = response.getResponseBodyString() ?: throw NullPointerException()
                val gson = GsonBuilder().create()

                if (respBodyStr.isNotEmpty() && respBodyStr[0] == '[') {
                   val list = gson.fromJson(respBodyStr, Array<KpiManageDept>::class.java)
                       .toList()

                    displayDeptMenu(list)
                } else {
                    // Callbacks run off the main thread, so the toast has to be posted with
                    // runOnUiThread.
                    runOnUiThread { Toast.makeText(this@DeptKpiActivity, R.string.no_management_department, Toast.LENGTH_LONG).show() }
                }
            }
        })
    }

    private fun fetchCompany() {
        val request = urlGetRequestBuilder("$YAMANIAPI/api/Employee/GetCompanyList?returnJSON=true")
        client.newCall(request).enqueue(object : okhttp3.Callback {
            // Network failures go to ServerApi.handleApiFailure with code 500.
            override fun onFailure(call: okhttp3.Call, e: IOException) = ServerApi.handleApiFailure(this@DeptKpiActivity, 500, e)
            override fun onResponse(call: okhttp3.Call, response: Response) {
                val respBodyStr = response.getResponseBodyString() ?: throw NullPointerException()
                val gson = GsonBuilder().create()
                if (respBodyStr.isNotEmpty() && respBodyStr[0] == '[') {
                    val list = gson.fromJson(respBodyStr, Array<Company>::class.java)
                            .toList()
                    displayCompanyMenu(list)
                }
            }
        })
    }

    /**
     * Wires the four filter chips. Every tap fetches again, so each menu reflects the latest
     * server data. The selection flags block a chip until the filter it depends on has been
     * chosen.
     */
    private fun setupEmployeeChip() {
        dept_kpi_filter_company.setOnClickListener { fetchCompany() }

        dept_kpi_filter_dept.setOnClickListener {
            if (hasCompSelected) {
                fetchDept()
            }
        }

        dept_kpi_filter_employee.setOnClickListener {
            if (hasDeptSelected) {
                fetchEmployee()
            }
        }

        chip_filter_kpi_items.setOnClickListener {
            if (hasDeptSelected && isSelecedByMonth) {
                getKPIItem()
            }
        }

        companyPopupMenu = PopupMenu(wrapper, dept_kpi_filter_company)
        deptPopupMenu = PopupMenu(wrapper, dept_kpi_filter_dept)
        employeePopupMenu = PopupMenu(wrapper, dept_kpi_filter_employee)
        itemPopupMenu = PopupMenu(this, chip_filter_kpi_items)

        companyPopupMenu.setOnMenuItemClickListener {
            // Choosing a company resets all three chip labels and clears the shared
            // DeptTaskActivity filter fields before the new label is set.
            resetEmployeeSelect()
            resetEmployeeSelectForDept()
            deptName = ""
            deptRealName = ""
            hasDeptSelected = false
            completeItem.isEnabled = false
            val _title = it.title.toString()
            dept_kpi_filter_company.text = "$_title ▾"
            companyName = _title

            hasCompSelected = true
            return@setOnMenuItemClickListener true
        }

        deptPopupMenu.setOnMenuItemClickListener {
            resetEmployeeSelectForDept()
            val _title = it.title.toString()
            dept_kpi_filter_dept.text = "$_title ▾"
            deptRealName = _title

            // Maps the display name back to its deptID. On duplicate names the first match wins.
            // first() throws NoSuchElementException if nothing matches.
            val filterDept = deptModelList.filter { kpiDept -> kpiDept.deptName == _title }
            deptName = filterDept.first().deptID

            hasDeptSelected = true
            // Choosing a department is the only step that enables the complete action.
            completeItem.isEnabled = true
            return@setOnMenuItemClickListener true
        }

        employeePopupMenu.setOnMenuItemClickListener {
            val _title = it.title.toString()
            dept_kpi_filter_employee.text = "$_title ▾"
            employeeRealName = _title

            val filter = employeeModelList.filter { emp -> emp.user_Name == _title }
            // The placeholder entry has an empty account, so choosing it leaves hasEmpSelected
            // false.
            employeeName = filter.first().user_Account
            hasEmpSelected = employeeName != ""
            return@setOnMenuItemClickListener true
        }

        itemPopupMenu.setOnMenuItemClickListener {
            val _title = it.title.toString()
            chip_filter_kpi_items.text = "$_title ▾"
            // Looks the item up by KPI_Desc, the same text used as the menu title.
            val _item = _kpiItem.filter { item ->  item.KPI_Desc == _title }
            itemName = _item.first().KPI_Item
            return@setOnMenuItemClickListener true
        }
    }

    private fun displayCompanyMenu(list: List<Company>) {
        // Always called from an OkHttp callback, so the UI work is posted to the main thread.
        runOnUiThread {
            companyList.clear()
            companyPopupMenu.menu.clear()

            companyList.addAll(list.map { it.co_ename0 })
            // The global _companyList is set to this same list object, so later clears here also
            // empty it.
            _companyList = companyList
            companyList.forEach {
                companyPopupMenu.menu.add(it)
            }

            companyPopupMenu.show()
        }
    }

    /**
     * Public, unlike the other display methods; it also runs its menu work through runOnUiThread.
     */
    fun displayDeptMenu(list: List<KpiManageDept>) {
        runOnUiThread {
            deptModelList.clear()
            departmentList.clear()
            deptPopupMenu.menu.clear()

            deptModelList.addAll(list)
            departmentList.addAll(list.map { it.deptName  })
            departmentList.forEach {
                deptPopupMenu.menu.add(it)
            }

            deptPopupMenu.show()
        }
    }

    private fun displayEmpMenu(list: List<ManageEmployee>) {
        runOnUiThread {
            employeeList.clear()
            employeeModelList.clear()
            employeePopupMenu.menu.clear()

            employeeModelList.addAll(list)
            employeeList.addAll(list.map { it.user_Name  })
            employeeList.forEach {
                employeePopupMenu.menu.add(it)
            }
            employeePopupMenu.show()
        }
    }

    /**
     * Only the menu is rebuilt here; getKPIItem has already stored the list in _kpiItem for later
     * lookup.
     */
    private fun displayItemsMenu(list: List<KpiItem>) {
        runOnUiThread {
            itemPopupMenu.menu.clear()
            list.forEach {
                itemPopupMenu.menu.add(it.KPI_Desc)
            }
            itemPopupMenu.show()
        }
    }

    private fun initialAppBar() {
        // Shows the custom abs_layout view in place of the default title; tvTitle is looked up
        // inside it.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0.0F // Remove ActionBar Shadow
        val tvToolbarTitle = this.findViewById<AppCompatTextView>(R.id.tvTitle)
        tvToolbarTitle.text = this.resources.getString(R.string.filter_calendar)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.top_menu, menu)

        completeItem = menu.findItem(R.id.task_complete)
        // Stays disabled until deptPopupMenu's listener enables it.
        completeItem.isEnabled = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.task_complete -> {
                // Stores this activity in the global _currentActivity before the next screen
                // opens.
                _currentActivity = this
                // Packs the current selections into the filter. Untouched fields keep their
                // defaults, such as empty strings, or "All" for the item after a switch to quarter
                // mode.
                kpiFilterData = KpiFilterData (
                    companyName,
                    deptName,
                    employeeName,
                    year,
                    isSelecedByMonth,
                    hasEmpSelected,
                    employeeRealName,
                    deptRealName,
                    itemName
                )

                val intent = Intent(this, DeptKpiManageActivity::class.java).apply {
                    putExtra(KPI_FILTER_DATA, kpiFilterData)
                }
                startActivity(intent)
            }
        }
        // Both cases fall through to the superclass result; only home returns early.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Calls finish explicitly after the superclass back handling.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Appends to selectedYears instead of replacing it, so calling it a second time would list
     * every year twice; updateFilterUi calls it once.
     */
    private fun setupYears() {
        for (i in 0 until PREVIOUSE_YEAR) {
            val cal = Calendar.getInstance().apply {
                set(Calendar.YEAR, year.toInt() - i)
            }

            // Each year is written into a Calendar and then read back as the string stored in the
            // list.
            selectedYears.add(cal[Calendar.YEAR].toString())
        }
    }

    /**
     * Reads the current year again and writes it into year, so it overwrites the value set in
     * onCreate.
     */
    private fun initialYear() {
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy", Locale.CHINESE)
        year = sdf.format(cal.time)
        chip_kpi_filter_years.text = "$year ${this.resources.getString(R.string.triangle_down)}"
    }

    private fun resetEmployeeSelect() {
        dept_kpi_filter_company.text = this.resources.getString(R.string.dept_company_location)
        dept_kpi_filter_dept.text = this.resources.getString(R.string.dept_company_dept)
        dept_kpi_filter_employee.text = this.resources.getString(R.string.dept_company_employee)

        DeptTaskActivity.dataEmpAccount = ""
        DeptTaskActivity.dataDept = ""
        DeptTaskActivity.dataCompany = ""
    }

    private fun resetEmployeeSelectForDept() {
        dept_kpi_filter_employee.text = this.resources.getString(R.string.dept_company_employee)
        DeptTaskActivity.dataEmpAccount = ""
        employeeName = ""
        employeeRealName = ""
        hasEmpSelected = false
        resetItemSelectForDept()
    }

    private fun resetItemSelectForDept() {
        chip_filter_kpi_items.text = this.resources.getString(R.string.filter_all)
        // Quarter mode has no item chip, so the filter is set back to the "All" code.
        itemName = "All"
    }

    /* Update Filter UI*/
    private fun updateFilterUi() {
        // initialYear must run before setupYears, because setupYears parses year.
        initialYear()
        setupYears()

        yearPopupMenu = PopupMenu(this, chip_kpi_filter_years)
        chip_kpi_filter_years.setOnClickListener {
            // The year menu is rebuilt from selectedYears on every tap.
            yearPopupMenu.menu.clear()
            selectedYears.forEach {
                yearPopupMenu.menu.add(it)
            }
            yearPopupMenu.show()
        }

        yearPopupMenu.setOnMenuItemClickListener {
            year = it.title.toString()
            chip_kpi_filter_years.text = "$year ${this.resources.getString(R.string.triangle_down)}"
            true
        }

        filter_kpi_group.setOnCheckedChangeListener { _, i ->
            for (v in 0 until filter_kpi_group.childCount) {
                val childAt = filter_kpi_group.getChildAt(v)
                // The checked chip is made non-clickable so a second tap cannot uncheck it, which
                // keeps exactly one mode selected.
                childAt.isClickable = childAt.id != filter_kpi_group.checkedChipId
            }

            when (i) {
                R.id.chip_filter_kpi_month -> {
                    isSelecedByMonth = true
                }

                R.id.chip_filter_kpi_quater -> {
                    // Quarter mode also resets the KPI item, because the item chip only opens in
                    // monthly mode.
                    isSelecedByMonth = false
                    resetItemSelectForDept()
                }
            }
        }
    }
}
