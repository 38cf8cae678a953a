/*
 * Shows the signed-in user's KPI results for a chosen year as a list: an annual score row, then
 * one row per month or per quarter entry. fetchMyKpiYearScope requests the annual score first. Its
 * response stores mainScope, then fetchData picks the monthly or quarterly request from
 * isSelectedByMonth, and each of those rebuilds groupAdapter on the UI thread. Three spinners
 * (year, month/quarter unit, KPI item) and a filter drawer reached through KpiFilterDrawerDelegate
 * change year, isSelectedByMonth and _kpiItemStr before refetching. Calls on the shared HTTP
 * client are cancelled in onPause and reissued in onResume.
 */
package com.evsavik.apple.evsavik_mis.senses.work.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook._mainActivity
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.KPI_MONTH
import com.evsavik.apple.evsavik_mis.extension.KPI_SCOPE
import com.evsavik.apple.evsavik_mis.extension.KPI_YEAR
import com.evsavik.apple.evsavik_mis.extension.MY_KPI_DATA
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.model.data.evsavik.KpiItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiQuater
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiMainRow
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiSecondaryRow
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiSecondaryThird
import com.evsavik.apple.evsavik_mis.senses.kpi.KpiMonthReviewActivity
import com.evsavik.apple.evsavik_mis.senses.kpi.KpiMyStageReviewActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MyKPIFragment : Fragment() {

    /**
     * Host context cast in onAttach and cleared in onDestroy; stays null when the host does not
     * implement the interface, and the filter button then does nothing.
     */
    private var kpiFilterDelegate: KpiFilterDrawerDelegate? = null
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Smallest and largest belongMonth in the last monthly response, or 0 when it is empty;
     * updateUi renders one row for every month in this range.
     */
    private var minMonth: Int = 0
    private var maxMonth: Int = 0

    /**
     * Four-digit year string, sent as DataYear in every request and passed to the review screens;
     * it starts as the current year.
     */
    var year = ""
    /**
     * KPI_Item code that filters the monthly totals; "All" sums every item with its percentOf
     * weight instead.
     */
    var _kpiItemStr = "All"
    /**
     * While non-empty, the year and item spinner listeners skip their work; checkItem resets it to
     * empty.
     */
    var _currentItemStr = ""
    var isSelectedByMonth : Boolean = true
    private val TAG = MyKPIFragment::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    private val calendar = Calendar.getInstance()
    private var dept: String = ""
    private var userAccount: String = ""
    /**
     * Backs the item spinner and is swapped by updateItem between selectedNotAll (month mode,
     * every description) and selectedOnlyAll (quarter mode, only the "All" entry).
     */
    var selectedYears = mutableListOf<String>()
    var selectedItems = mutableListOf<String>()
    var selectedOnlyAll = mutableListOf<String>()
    var selectedNotAll = mutableListOf<String>()

    /**
     * Number of years offered in the year spinner: the current year and the five before it.
     */
    private val PREVIOUSE_YEAR = 6

    /**
     * Annual score text shown in KpiMainRow, or the kpi_not_found text after a failed request; the
     * main row click parses it as a Double.
     */
    private var mainScope: String = ""
    /**
     * True until the first list render, so selection events fired while the spinners get their
     * first adapters do not start extra score requests.
     */
    var isInitial = true
    var _updateItem = true
    /**
     * Set when onPause cancels the pending calls, so onResume knows to reissue the fetch.
     */
    private var callsCancelled = false

    /**
     * Results of the monthly and quarterly requests and the KPI item catalog, read by the render
     * methods and by checkItemToDesc/checkDescToItem.
     */
    private var myMonthlyKpis = mutableListOf<MyKpiData>()
    private var kpiDataByQuater = mutableListOf<MyKpiQuater>()
    private var _kpiItem = mutableListOf<KpiItem>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A ClassCastException here is only logged, leaving the delegate null.
            kpiFilterDelegate = context as KpiFilterDrawerDelegate
        }
        catch(e: ClassCastException) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupAdapter = GroupAdapter()
        userAccount = MainActivity.currentEmployeeProfile.user_Account

        // setupYears parses this string with toInt, so it must be set before that call.
        year = SimpleDateFormat("yyyy", Locale.CHINESE).format(calendar.time)

        // Reset before setupYears appends the year labels, so each instance starts from empty
        // lists.
        selectedYears = mutableListOf()
        selectedItems = mutableListOf()
        selectedOnlyAll = mutableListOf()
        selectedNotAll = mutableListOf()

        setupYears()
        // The catalog arrives asynchronously; its callback rebinds the item spinner through
        // updateItem.
        getKPIItem()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_kpi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.my_kpi_recycler_view)
            .apply {
            adapter = groupAdapter
        }

        // The year adapter wraps selectedYears, already filled in onCreate.
        val _selectedYears = ArrayAdapter<String>(activity!!, R.layout.spinner_item, selectedYears)
        // Positions 0 and 1 of this resource array are read below as month and quarter mode.
        val _selectedMonths = ArrayAdapter.createFromResource(context!!,
            R.array.kpi_selected_unit, R.layout.spinner_item)


        val allItem = resources.getString(R.string.all)
        // The item listener reads _kpiItem[position] for the spinner position, so the description
        // lists and _kpiItem all start with this "All" entry to keep indexes aligned.
        val kpiItem = KpiItem(
            "0",
            "All",
            allItem,
            "Month",
            "1",
            "1"
        )
        selectedOnlyAll.add(0, kpiItem.KPI_Desc)
        selectedNotAll.add(0, kpiItem.KPI_Desc)
        _kpiItem.add(0, kpiItem)
        // selectedItems is still empty here; updateItem later binds the real list.
        val _selectedItems = ArrayAdapter<String>(activity!!, R.layout.spinner_item, selectedItems)

        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.annual).apply {
            adapter = _selectedYears
        }
        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.monthly).apply {
            adapter = _selectedMonths
        }
        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.over_all).apply {
            adapter = _selectedItems
        }

        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.annual).apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Skipped while a drawer-driven change is pending in _currentItemStr.
                    if(_currentItemStr == "") {
                        year = selectedYears[position]
                        if(!isInitial)fetchMyKpiYearScope()
                    }
                }
                override fun onNothingSelected(p0: AdapterView<*>?) {

                }


            }
        }

        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.monthly).apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Only switches the mode and the item list; the data is refetched when a score
                    // request runs.
                    when(position) {
                        0 -> {
                            isSelectedByMonth = true
                            updateItem()
                        }
                        1 -> {
                            isSelectedByMonth = false
                            updateItem()
                        }
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }

            }
        }

        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.over_all).apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if(_currentItemStr == "") {
                        // In quarter mode _kpiItemStr stays "All", as set by updateItem, because
                        // quarterly data is not filtered by item.
                        if(isSelectedByMonth) {
                            _kpiItemStr =
                                if(_currentItemStr == "") _kpiItem[position].KPI_Item else _currentItemStr
                            println(_kpiItemStr)
                        }
                        if(!isInitial)fetchMyKpiYearScope()
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }

            }
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.filter_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Passes this fragment to the host, which can then use its public fields and
                    // checkItem.
                    kpiFilterDelegate?.openTheDrawer(this@MyKPIFragment)
                }
            })




        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is KpiMainRow) {
                try {
                    // No monthly data, or a mainScope that is not a number (such as the
                    // kpi_not_found text), ends in the catch and shows the toast instead; for
                    // example "85.5" is passed as 85.5.
                    if(myMonthlyKpis.isEmpty())throw Exception()
                    val intent = Intent(activity!!, KpiMyStageReviewActivity::class.java)
                    intent.putExtra(KPI_YEAR, year)
                    intent.putExtra(KPI_SCOPE, mainScope.toDouble())
                    startActivity(intent)
                }catch (e: Exception) {
                    showLongToast(
                        activity!!,
                        activity!!,
                        resources.getString(R.string.kpi_not_found)
                    )
                }
            }
            else if (item is KpiSecondaryRow) {
                val intent = Intent(activity!!, KpiMonthReviewActivity::class.java)
                intent.putExtra(KPI_YEAR, year)
                intent.putExtra(KPI_MONTH, item.unit)
                intent.putExtra(KPI_SCOPE, item.value)
                // The month's records are copied into an ArrayList so they can be put into the
                // intent as an extra.
                intent.putExtra(MY_KPI_DATA, ArrayList(item.monthData))
                startActivity(intent)
            }
        }
        // First load: score request, then monthly or quarterly data.
        fetchMyKpiYearScope()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "resume")
        // Restores the spinners from the saved state when the fragment comes back.
        val indexYears = selectedYears.indexOf(year)
        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.annual).apply {
            setSelection(indexYears)
        }
        if(isSelectedByMonth) {
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.monthly).apply {
                setSelection(0)
            }
        } else {
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.monthly).apply {
                setSelection(1)
            }
        }
        // Reissues the fetch only if onPause cancelled calls, so the list is not left stale.
        if(callsCancelled) {
            callsCancelled = false
            fetchMyKpiYearScope()
        }

    }



    override fun onPause() {
        super.onPause()
        // Cancels every queued and running call on the client's dispatcher; the client is the
        // shared ServerApi client, so calls started elsewhere on it are cancelled as well.
        getClientDispatcher(client).cancelAll()
        callsCancelled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        kpiFilterDelegate = null
    }

    /**
     * Chooses the data request from the current unit mode.
     */
    private fun fetchData() {
        if(isSelectedByMonth) {
            fetchMyKpiMonthly()
        } else {
            fetchMyKpiQuater()
        }
    }

    fun fetchMyKpiYearScope() {
        // Score for the selected year and user; the list refresh happens only in onResponse,
        // through updateAnnualScope.
        val url = YAMANIAPI + "/api/KPI/GetKPI_Score?DataYear=$year&User_Account=$userAccount"
        println(url)
        val request = urlGetRequestBuilder(url)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // On failure the score shows the kpi_not_found text and no data request follows.
                mainScope = context?.resources?.getString(
                    R.string.kpi_not_found
                ) ?: mainScope
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyString = getResponseBodyString(response)
                // The score comes back wrapped in quotes; strip the first and last character
                mainScope = bodyString?.substring(1, bodyString.length - 1) ?: resources.getString(
                    R.string.kpi_not_found
                )
                updateAnnualScope()
            }
        })
    }

    /**
     * Switches to the UI thread so fetchData reads isSelectedByMonth and year from there.
     */
    private fun updateAnnualScope() = activity?.runOnUiThread(object : Runnable {
        override fun run() {
            fetchData()
        }
    })

    private fun fetchMyKpiMonthly() {
        val url = YAMANIAPI + "/api/KPI/GetKPI_MonthValue?DataYear=$year&User_Account=$userAccount&returnJSON=${true}"
        val request = urlGetRequestBuilder(url)

        Log.d(TAG, "fetch my management data")
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                // A missing body becomes empty, which falls into the no-data branch below.
                val bodyString = getResponseBodyString(response) ?: ""
                val gson = GsonBuilder().create()
                if (bodyString.startsWith('[')) {
                    val kpis = gson.fromJson<Array<MyKpiData>>(bodyString,
                        Array<MyKpiData>::class.java).toMutableList()
                    // The list and month range are assigned on the UI thread, right before
                    // updateUi reads them.
                    activity?.runOnUiThread {
                        myMonthlyKpis = kpis
                        // For example belongMonth values "3", "4", "6" give minMonth 3 and
                        // maxMonth 6, and updateUi then also renders month 5 with a total of 0.
                        minMonth = myMonthlyKpis.map { it.belongMonth.toInt() }.toSet().toIntArray().minOrNull() ?: 0
                        maxMonth = myMonthlyKpis.map { it.belongMonth.toInt() }.toSet().toIntArray().maxOrNull() ?: 0
                        try {
                            updateUi()
                        }catch (e: NullPointerException){e.printStackTrace()}
                    }
                } else {
                    activity?.runOnUiThread {
                        // Clearing leaves only the score row after the rebuild.
                        myMonthlyKpis.clear()
                        try {
                            updateUi()}catch (e: NullPointerException) {e.printStackTrace()}
                    }
                }

            }
        })
    }

    private fun fetchMyKpiQuater() {
        val url = YAMANIAPI + "/api/KPI/GetKPI_QuarterValue?DataYear=$year&User_Account=$userAccount&returnJSON=${true}"
        val request = urlGetRequestBuilder(url)

        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                // The quarterly list is replaced on the callback thread, and updateUiByQuarter
                // then renders it on the UI thread.
                val bodyString = getResponseBodyString(response)!!
                val gson = GsonBuilder().create()
                // A body that is not a JSON array is treated as no data, as in the month view.
                if (bodyString.startsWith('[')) {
                    kpiDataByQuater = gson.fromJson<Array<MyKpiQuater>>(bodyString,
                        Array<MyKpiQuater>::class.java).toMutableList()
                    updateUiByQuarter()
                } else {
                    kpiDataByQuater.clear()
                    updateUiByQuarter()
                }
            }
        })
    }



    /**
     * For a year Y the labels are Y, Y-1, … Y-5, newest first, so position 0 is the current year.
     */
    private fun setupYears() {
        for (i in 0 until PREVIOUSE_YEAR) {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, year.toInt() - i)
            val previousYear = calendar.get(Calendar.YEAR)
            selectedYears.add(previousYear.toString())
        }
    }

    private fun getKPIItem() {
        // Loads the KPI item catalog used by the item spinner and the code/description lookups.
        _apiClass.get(_url = "$YAMANIAPI/api/KPI/GetKPIItem?returnJSON=${true}",
            _callback = { _dataStr: String ->
                val gson = GsonBuilder().create()
                if (_dataStr.startsWith('[')) {
                    // The server list replaces _kpiItem, and its descriptions are appended after
                    // the "All" description added in onViewCreated.
                    _kpiItem = gson.fromJson<Array<KpiItem>>(_dataStr,
                        Array<KpiItem>::class.java).toMutableList()
                    for (i in 0 until _kpiItem.size) {
                        selectedNotAll.add(_kpiItem[i].KPI_Desc)
                    }
                    val kpiItem = KpiItem(
                        "0",
                        "All",
                        "全部",
                        "Month",
                        "1",
                        "1"
                    )
                    // Reinserting an "All" entry at index 0 keeps _kpiItem[i] aligned with spinner
                    // position i in selectedNotAll.
                    _kpiItem.add(0, kpiItem)
                    updateItem()
                    } else {
                        // A body that is not a JSON array keeps the "All" entries and still
                        // rebinds the spinner.
                        println(_dataStr)
                        updateItem()
                    }
            }, _timeout = {
            })
    }


    /**
     * Rebinds the item spinner for the current mode; a new adapter is created each time because
     * selectedItems points to a different list.
     */
    fun updateItem() {
        if(isSelectedByMonth) {
            selectedItems = selectedNotAll
            val _selectedItems = ArrayAdapter<String>(activity!!, R.layout.spinner_item, selectedItems)
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.over_all).apply {
                adapter = _selectedItems
            }
        } else {
            // Quarter mode always resets the item filter to "All".
            _kpiItemStr = "All"
            selectedItems = selectedOnlyAll
            val _selectedItems = ArrayAdapter<String>(activity!!, R.layout.spinner_item, selectedItems)
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.over_all).apply {
                adapter = _selectedItems
            }
        }
    }

    /**
     * Brings the spinners in line with year, isSelectedByMonth and _kpiItemStr after they were
     * changed from outside, then refetches.
     */
    fun checkItem() {
        // Selects the year position that matches year; no selection happens when year is not
        // listed.
        for (i in 0 until selectedYears.size) {
            if(year == selectedYears[i]) {
                requireView().findViewById<Spinner>(com.evsavik.apple.R.id.annual).apply {
                    setSelection(i)
                }
            }
        }


        if(isSelectedByMonth) {
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.monthly).apply {
                setSelection(0)
            }
            updateItem()
        } else {
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.monthly).apply {
                setSelection(1)
                updateItem()
            }
        }

        // In month mode _currentItemStr stays set until the delayed selection below has run, so
        // the spinner listeners do not overwrite _kpiItemStr first.
        if(isSelectedByMonth) {
            for (i in _kpiItem.indices) {
                if (_kpiItemStr == _kpiItem[i].KPI_Item) {
                    val savedIndex = i
                    // Delay so the item spinner has its new adapter before selecting
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.over_all).apply {
                                setSelection(savedIndex)
                                _currentItemStr = ""
                            }
                        }
                    }, 500)
                }
            }
        } else {
            _currentItemStr = ""
        }

        // Runs right away, before the delayed item selection; the data request reads _kpiItemStr
        // only when rendering.
        fetchMyKpiYearScope()

    }

    /**
     * Maps a KPI_Item code to its description using the first match in _kpiItem; input with no
     * match is returned unchanged.
     */
    fun checkItemToDesc(_kpiItemStr: String):String {
        var _returnStr = _kpiItemStr
        for (list in _kpiItem) {
            if(_kpiItemStr == list.KPI_Item) {
                _returnStr = list.KPI_Desc
                break
            }
        }
        return _returnStr
    }

    /**
     * Reverse of checkItemToDesc: maps a description to its KPI_Item code, returning the input
     * when nothing matches.
     */
    fun checkDescToItem(_kpiItemStr: String):String {
        var _returnStr = _kpiItemStr
        for (list in _kpiItem) {
            if(_kpiItemStr == list.KPI_Desc) {
                _returnStr = list.KPI_Item
                break
            }
        }
        return _returnStr
    }






    /**
     * Rebuilds the list from myMonthlyKpis: the score row always comes first, then one row per
     * month from minMonth to maxMonth.
     */
    private fun updateUi() = activity?.runOnUiThread(object : Runnable {
        override fun run() {
            val monthSuffix = context!!.resources.getString(R.string.month)
            isInitial = false

            groupAdapter.clear()
            groupAdapter.add(KpiMainRow(mainScope))

            if (myMonthlyKpis.isEmpty()) {
                return
            } else  {

                // With "All", a month total is the sum of getValue × percentOf × 100; for example
                // records 0.8 × 0.5 and 0.6 × 0.5 give 40 + 30 = 70.
                if(_kpiItemStr == "All") {
                    for (month in minMonth..maxMonth) {
                        val total =
                            myMonthlyKpis.filter { it.belongMonth == month.toString() }.map {
                                it.getValue.toDouble() * it.percentOf.toDouble() * 100
                            }.fold(0.0) { acc, d -> acc + d }
                        // Chinese shows the month number plus the month suffix; any other language
                        // indexes the abbreviations with month-1, so belongMonth must lie in
                        // 1..12.
                        if(UserDataManager(_mainActivity).readUserLanguage("Language") == "zh") {
                            groupAdapter.add(
                            KpiSecondaryRow(
                                "$month$monthSuffix",
                                total,
                                myMonthlyKpis.filter { it.belongMonth == month.toString() }
                            )
                            )
                        } else {
                            val months =
                                arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
                            groupAdapter.add(
                                KpiSecondaryRow(
                                    "${months[month-1]}",
                                    total,
                                    myMonthlyKpis.filter { it.belongMonth == month.toString() }
                                )
                            )
                        }

                    }} else {
                    for (month in minMonth..maxMonth) {
                        // With one item, the total is the sum of getValue × 100 over that item's
                        // records only, so 0.75 gives 75; the row still receives all of the
                        // month's records.
                        val total =
                            myMonthlyKpis.filter {
                                it.belongMonth == month.toString()
                                        && it.KPI_Item == _kpiItemStr
                            }.map {
                                val eq =
                                    it.getValue.toDouble() * 100
                                eq
                            }.fold(0.0) { acc, d -> acc + d }
                        if(UserDataManager(_mainActivity).readUserLanguage("Language") == "zh") {
                            groupAdapter.add(
                                KpiSecondaryRow(
                                    "$month$monthSuffix",
                                    total,
                                    myMonthlyKpis.filter { it.belongMonth == month.toString() }
                                )
                            )
                        } else {
                            val months =
                                arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
                            groupAdapter.add(
                                KpiSecondaryRow(
                                    "${months[month-1]}",
                                    total,
                                    myMonthlyKpis.filter { it.belongMonth == month.toString() }
                                )
                            )
                        }


                    }}
            }
        }
    })

    /**
     * Rebuilds the list from kpiDataByQuater: the score row, then one row per entry in server
     * order.
     */
    private fun updateUiByQuarter() = activity?.runOnUiThread(object : Runnable {
        override fun run() {
            val quarterSuffix = context!!.resources.getString(R.string.semi_year)
            val yearSuffix = context!!.resources.getString(R.string.end_time)
            isInitial = false

            groupAdapter.clear()
            groupAdapter.add(KpiMainRow(mainScope))

            if (kpiDataByQuater.isEmpty()) return else {
                for (quarter in kpiDataByQuater) {
                    // The rate is shown as a truncated whole percentage, so "0.876" gives 87.6 and
                    // then "87".
                    groupAdapter.add(
                        KpiSecondaryThird(
                            quarter.item,
                            (quarter.rate.toDouble() * 100).toInt().toString(),
                            quarter.score.toDouble()
                        )
                    )
                }
            }
        }
    })

    /**
     * Implemented by the host context to open the filter drawer for this fragment.
     */
    interface KpiFilterDrawerDelegate {
        fun openTheDrawer(fragment: MyKPIFragment)
    }


}
