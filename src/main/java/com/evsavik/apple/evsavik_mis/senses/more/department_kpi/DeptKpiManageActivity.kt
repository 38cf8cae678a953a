/*
 * Department KPI results for the KpiFilterData that DeptKpiActivity sends: one score row (the
 * employee's, or the average of the department's members) and one row a month or quarter.
 * Only the KPI endpoints the app already uses are called, once per account; a department is
 * the list GetEmpList_ForKPIDept gives for the chosen company.
 */
package com.evsavik.apple.evsavik_mis.senses.more.department_kpi

import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.widget.PopupMenu
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.r0adkll.slidr.Slidr
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook._companyList
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.KPI_DEPT_NUMBER
import com.evsavik.apple.evsavik_mis.extension.KPI_FILTER_DATA
import com.evsavik.apple.evsavik_mis.extension.KPI_MONTH
import com.evsavik.apple.evsavik_mis.extension.KPI_SCOPE
import com.evsavik.apple.evsavik_mis.extension.KPI_YEAR
import com.evsavik.apple.evsavik_mis.extension.MY_KPI_DATA
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.AllDeptKpiMonthly
import com.evsavik.apple.evsavik_mis.model.data.evsavik.AllDeptKpiQuater
import com.evsavik.apple.evsavik_mis.model.data.evsavik.AllEachDeptKpiMonthly
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Company
import com.evsavik.apple.evsavik_mis.model.data.evsavik.KpiFilterData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ManageEmployee
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiData
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiMainRowForKpi
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiSecondaryRowForKpi
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.kpi.KpiMonthReviewActivity
import com.evsavik.apple.evsavik_mis.senses.kpi.KpiMyStageReviewActivity
import kotlinx.android.synthetic.main.activity_dept_kpi_manage.*
import java.io.IOException
import java.net.URLEncoder
import java.text.DateFormatSymbols
import java.util.ArrayList

class DeptKpiManageActivity : BasicActivity() {
    private val client = ServerApi.getEvsavikHttpClient()
    private val groupAdapter = GroupAdapter<ViewHolder>()
    private val companyChipListener = SetupEmployeeChipClickListener(this)
    private var filter = KpiFilterData()

    /**
     * Shown by SetupEmployeeChipRunnable with the entries of _companyList.
     */
    lateinit var companyPopupMenu: PopupMenu

    private var mainScope = ""
    private var eachMonthly = listOf<AllEachDeptKpiMonthly>()
    private var loadId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dept_kpi_manage)
        Slidr.attach(this)
        intent?.getParcelableExtra<KpiFilterData>(KPI_FILTER_DATA)?.let { filter = it }

        initialAppBar()
        dept_kpi_manage_recyclerview.layoutManager = LinearLayoutManager(this)
        dept_kpi_manage_recyclerview.adapter = groupAdapter
        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is KpiMainRowForKpi) {
                try {
                    val intent = Intent(this, KpiMyStageReviewActivity::class.java)
                    intent.putExtra(KPI_YEAR, filter.dataYear)
                    intent.putExtra(KPI_SCOPE, mainScope.toDouble())
                    intent.putExtra(KPI_DEPT_NUMBER, filter.departmentNumber)
                    startActivity(intent)
                } catch (e: NumberFormatException) {
                    showLongToast(this, resources.getString(R.string.kpi_not_found))
                }
            } else if (item is KpiSecondaryRowForKpi && filter.hasEmpSelected && item.month != "") {
                val monthData = eachMonthly.filter { it.belongMonth == item.month }.map {
                    MyKpiData(it.BelongYear, it.belongMonth, it.KPI_ID, it.KPI_Item, it.KPI_Desc,
                        it.UseQuarter, it.percentOf, it.StdValue, it.getValue)
                }
                val intent = Intent(this, KpiMonthReviewActivity::class.java)
                intent.putExtra(KPI_YEAR, filter.dataYear)
                intent.putExtra(KPI_MONTH, item.unit)
                intent.putExtra(KPI_SCOPE, item.value)
                intent.putExtra(MY_KPI_DATA, ArrayList(monthData))
                startActivity(intent)
            }
        }

        companyPopupMenu = PopupMenu(ContextThemeWrapper(this, R.style.MyPopupMenu), dept_kpi_manage_company)
        dept_kpi_manage_company.text = if (filter.companyName == "")
            resources.getString(R.string.dept_company_location) else "${filter.companyName} ▾"
        dept_kpi_manage_company.setOnClickListener(companyChipListener)
        companyPopupMenu.setOnMenuItemClickListener {
            val _title = it.title.toString()
            dept_kpi_manage_company.text = "$_title ▾"
            filter = filter.copy(companyName = _title)
            fetchData()
            true
        }
        fetchData()
    }

    /**
     * Called by the company chip's listener while _companyList is empty: fills it and shows the menu.
     */
    fun fetchCompany() {
        Thread {
            val list = getArray("$YAMANIAPI/api/Employee/GetCompanyList?returnJSON=true", Array<Company>::class.java)
            if (list.isNotEmpty()) {
                _companyList = list.map { it.co_ename0 }.toMutableList()
                runOnUiThread(SetupEmployeeChipRunnable(companyChipListener))
            }
        }.start()
    }

    private fun fetchData() {
        val year = filter.dataYear
        val id = ++loadId
        Thread {
            val accounts = if (filter.hasEmpSelected) listOf(filter.employeeAccount) else
                getArray("$YAMANIAPI/api/Employee/GetEmpList_ForKPIDept?DataCompany=${URLEncoder.encode(filter.companyName, "UTF-8")}&KPIDept=${filter.departmentNumber}&returnJSON=true",
                    Array<ManageEmployee>::class.java).map { it.user_Account }.filter { it != "" }

            // The score comes back wrapped in quotes, as in MyKPIFragment.
            val scores = accounts.mapNotNull {
                getBody("$YAMANIAPI/api/KPI/GetKPI_Score?DataYear=$year&User_Account=$it")?.trim('"')?.toDoubleOrNull()
            }
            val scope = if (scores.isEmpty()) resources.getString(R.string.kpi_not_found) else scores.average().toString()

            val rows = mutableListOf<KpiSecondaryRowForKpi>()
            var each = eachMonthly
            if (filter.isMonthly) {
                val all = filter.itemName == "" || filter.itemName == "All"
                val perAccount = accounts.map { account ->
                    getArray("$YAMANIAPI/api/KPI/GetKPI_MonthValue?DataYear=$year&User_Account=$account&returnJSON=true",
                        Array<AllEachDeptKpiMonthly>::class.java).filter { all || it.KPI_Item == filter.itemName }
                }.filter { it.isNotEmpty() }
                each = perAccount.flatten()
                val months = each.mapNotNull { it.belongMonth.toIntOrNull() }
                // Months between the first and the last without data count 0; a department month
                // is the average over the members with data.
                val monthly = if (months.isEmpty()) emptyList() else (months.min()..months.max()).map { m ->
                    val total = perAccount.sumOf { list ->
                        list.filter { it.belongMonth.toIntOrNull() == m }.sumOf {
                            (it.getValue.toDoubleOrNull() ?: 0.0) * (if (all) it.percentOf.toDoubleOrNull() ?: 0.0 else 1.0) * 100
                        }
                    } / perAccount.size
                    AllDeptKpiMonthly(m.toString(), total.toString())
                }
                val names = DateFormatSymbols(resources.configuration.locale).shortMonths
                monthly.forEach {
                    rows.add(KpiSecondaryRowForKpi(names[it.belongMonth.toInt() - 1], it.Total.toDouble(), it.belongMonth))
                }
            } else {
                accounts.flatMap {
                    getArray("$YAMANIAPI/api/KPI/GetKPI_QuarterValue?DataYear=$year&User_Account=$it&returnJSON=true",
                        Array<AllDeptKpiQuater>::class.java)
                }.groupBy { it.item }.forEach { (quarter, list) ->
                    rows.add(KpiSecondaryRowForKpi(quarter, list.map { it.score.toDoubleOrNull() ?: 0.0 }.average(), ""))
                }
            }
            runOnUiThread {
                if (id != loadId) return@runOnUiThread
                mainScope = scope
                eachMonthly = each
                groupAdapter.clear()
                groupAdapter.add(KpiMainRowForKpi(scope,
                    if (filter.hasEmpSelected) filter.employeeName else filter.departmentName))
                groupAdapter.addAll(rows)
            }
        }.start()
    }

    /**
     * Runs on a worker thread; a failure or an empty body gives null.
     */
    private fun getBody(url: String): String? = try {
        client.newCall(urlGetRequestBuilder(url)).execute().getResponseBodyString()
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    private fun <T> getArray(url: String, type: Class<Array<T>>): List<T> {
        val body = getBody(url)
        return if (body != null && body.startsWith("[")) Gson().fromJson(body, type).toList() else emptyList()
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0.0F
        findViewById<AppCompatTextView>(R.id.tvTitle).text =
            "${filter.dataYear}${resources.getString(R.string.year)} ${filter.departmentName}"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
