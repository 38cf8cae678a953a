/*
 * Shows a paged list of approval records fetched from the form server and lets the user narrow it
 * by catalog (form items), sign status, sign date range and a search keyword. On each resume the
 * pager is hidden, paging is reset and the form types are fetched; updateFormType groups them by
 * type and then calls catalogSubmit, which builds the form item filter and calls fetchForm to
 * replace the list. The filter fragments call back through the three listener interfaces, and
 * every submit or clear resets the paging window before fetching again. Scrolling to the bottom
 * calls loadMore, which appends the next 20 rows behind a NullItem placeholder and is guarded by
 * isLoading.
 */
package com.evsavik.apple.evsavik_mis.senses.more.approval

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.Brook.hideKeyboard
import com.evsavik.apple.evsavik_mis.adapters.FormTypeViewAdapter
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.APPROVAL_CONTENT
import com.evsavik.apple.evsavik_mis.extension.getCurrentDateString
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.getYearAgoDateString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.NullItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.FormData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.FormType
import com.evsavik.apple.evsavik_mis.model.view_holder.approved.GroupieApprovedItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.web.WebViewForApprovalActivity

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import java.io.IOException

/**
 * Implements the catalog, date and status fragment callbacks, so the filter pages drive fetching
 * through this activity, while the selections themselves are read from the fragments' companion
 * fields.
 */
class ApprovalRecordActivity : BasicActivity(), CatalogFragment.CatalogListener, DateFragment.DateFragmentListener, StatusFragment.StatusFragmentListener {
    private val TAG = ApprovalRecordActivity::class.java.simpleName

    // declare view
    private lateinit var groupAdapter : GroupAdapter<ViewHolder>

    // okHttp variables
    private val client : OkHttpClient = ServerApi.evsavikHttpClient

    // parameter for fetch form data
    private var formItem : String = ""
    /**
     * Filter values copied into every GetFormSignData URL; an empty string sends the parameter
     * with no value, and the date range defaults to one year ago through today.
     */
    private var signStatus : String = ""
    private var signDateStart = getYearAgoDateString(1)
    private var signDateEnd = getCurrentDateString()

    // parameter for fetch form type
    private val formType : String = ""

    // endless scroll
    private var isLoading = false
    /**
     * Row window sent to the server; it starts at 0..20 and each loadMore moves both ends by 20,
     * so the second page asks for 20..40 and the third for 40..60.
     */
    private var startRowIndex = 0
    private var endRowIndex = 20

    // condition tab
    private var formTypeObject : MutableList<FormType> = mutableListOf()
    /**
     * Suffix appended to every condition tab title in the *Selected callbacks.
     */
    private val triangle = "\u25BE"

    // search
    private var searchBool : Boolean = false

    /**
     * The adapter must exist before setupSetOnItemListener runs, because groupAdapter is lateinit
     * and registering the click listener earlier would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_record)

        // set orientation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            // The screen is locked to portrait only on API levels below O; newer devices keep the
            // orientation the manifest or system gives.
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // initial view
        groupAdapter = GroupAdapter<ViewHolder>()
        val approvalRecordRecyclerView = findViewById<RecyclerView>(R.id.approval_record_recyclerview)
        approvalRecordRecyclerView.adapter = groupAdapter

        // initial appbar
        initialAppBar()

        // condition tab - view pager
        val adapter : FormTypeViewAdapter = FormTypeViewAdapter(supportFragmentManager, this)
        // The FormTypeViewAdapter supplies the catalog, status and date pages; the *Selected
        // callbacks treat tab 0 as catalog, 1 as status and 2 as date.
        val vPager = findViewById<ViewPager>(R.id.approval_condition_viewpager)
        vPager.adapter = adapter

        // keep all condition pages in memory
        val viewPager = findViewById<ViewPager>(R.id.approval_condition_viewpager)
        // Five pages on each side are kept alive, so switching tabs does not destroy and recreate
        // a filter page and lose its state.
        viewPager.offscreenPageLimit = 5

        // condition tab - tab layout
        val tabLayout = findViewById<TabLayout>(R.id.approval_condition_tab)
        // Tab titles are taken from the pager adapter's page titles and are later rewritten with
        // counts by the *Selected callbacks.
        tabLayout.setupWithViewPager(findViewById(R.id.approval_condition_viewpager))

        // set up listener
        initScrollListener()
        setupSetOnItemListener()

        // condition tab - set listener
        var tabListener = object : TabLayout.OnTabSelectedListener {
            // Submitting or clearing a filter hides the pager with GONE, so choosing a tab brings
            // it back.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // show the condition pager if it is hidden
                val vpager = findViewById<ViewPager>(R.id.approval_condition_viewpager)
                if (vpager.visibility ==View.GONE)
                    findViewById<ViewPager>(R.id.approval_condition_viewpager).visibility = View.VISIBLE
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
            // A tap on the tab that is already selected does not fire onTabSelected, so reopening
            // the hidden pager from that tab needs this branch too.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                val vpager = findViewById<ViewPager>(R.id.approval_condition_viewpager)
                if (vpager.visibility ==View.GONE)
                    findViewById<ViewPager>(R.id.approval_condition_viewpager).visibility = View.VISIBLE
            }
        }
        tabLayout.addOnTabSelectedListener(tabListener)

    }

    /**
     * The paging window and isLoading are reset here, while the status, date and keyword filters
     * carry over; the list itself is reloaded only once the form type request returns and
     * updateFormType calls catalogSubmit.
     */
    override fun onResume() {
        super.onResume()
        // hide the condition pager
        val viewPager = findViewById<ViewPager>(R.id.approval_condition_viewpager)
        viewPager.visibility = View.GONE

        // init parameter for scroll
        startRowIndex = 0
        endRowIndex = 20
        // Clearing isLoading also makes loadMoreToUI drop any page that was still in flight before
        // the pause.
        isLoading = false

        // fetch formType for catalog and fetch form data
        fetchFormType()
    }

    /**
     * Replaces the whole list with the first page for the current filters, using startRowIndex and
     * endRowIndex as they stand; callers reset them to 0..20 first through a clearFetech* method.
     */
    fun fetchForm() {
        val url_fetch_data : String = "$YAMANIAPI/api/Form/GetFormSignData?FormItem=$formItem&Sign_Status=$signStatus&Sign_Date_S=$signDateStart&Sign_Date_E=$signDateEnd&Keyword=$keyword&StartRowIndex=$startRowIndex&EndRowIndex=$endRowIndex&returnJSON=true"
        println(url_fetch_data)
        val request = url_fetch_data.urlGetRequestBuilder()
        Log.d(TAG, "fetch approve about approval record")
        _apiClass.get(url_fetch_data, fun(_dataStr: String) {
            println(_dataStr)
            // The server's "||Enter||" marker is turned into a newline before parsing; loadMore
            // does not do this step.
            val dataStr = _dataStr.replace("||Enter||", "\n")

            val gson = GsonBuilder().create()
            // Only a body starting with '[' is parsed as a list; any other body, such as an error
            // object, clears the list; an empty body does the same.
            if (dataStr.startsWith('[')) {
                try {
                    val dataArray = gson.fromJson(dataStr, Array<FormData>::class.java)
                    val formListData : List<FormData> = dataArray.toList()
                    updateUI(formListData)
                } catch (e : Exception) {
                    Log.e(TAG, dataStr)
                    updateUI(emptyList())
                }
            } else {
                updateUI(emptyList())
            }
        }, { updateUI(emptyList()) })

    }

    /**
     * Runs on the UI thread because the callbacks arrive from the network layer; old items are
     * removed first, so the adapter holds only this response.
     */
    private fun updateUI(records : List<FormData>) {
        this@ApprovalRecordActivity.runOnUiThread({
            // clear old data on GroupAdapter
            groupAdapter.clear()

            // plus new data on GroupAdapter
            for (data in records)
                groupAdapter.add(GroupieApprovedItem(data, this))
        })
    }

    // mapping WT_Name_TC and WT_NO
    companion object {
        /**
         * Kept in the companion object, so these values are shared by every instance and reachable
         * without one; keyword is read by both fetch URLs.
         */
        var keyword : String = ""
        /**
         * Maps each WT_Type to the WT_Name_TC names of its forms, in response order; it is rebuilt
         * on every form type load.
         */
        var mapFormTypeFormItem : MutableMap<String, List<String>> = mutableMapOf()
        var listOfFormTypeName : MutableList<String> = mutableListOf()

    }
    private var formTypeList : MutableList<FormType> = mutableListOf()
    /**
     * formType is always empty here, so the request is sent with an empty FormType parameter.
     */
    private fun fetchFormType() {
        val urlFormType = "$YAMANIAPI/api/Form/GetForm?FormType=$formType&returnJSON=true"
        println(urlFormType)
        val requestFormType = urlFormType.urlGetRequestBuilder()
        Log.d(TAG, "fetch form type")
        client.newCall(requestFormType).enqueue(object : Callback {
            // A failed request is only logged, so updateFormType and catalogSubmit do not run and
            // the record list is not reloaded on this resume.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.getResponseBodyString()

                val gson = GsonBuilder().create()
                Log.d(TAG, bodyStr)
                // Only a body starting with '[' is parsed; a parse failure that is an
                // IllegalStateException, or any other body, leaves the form types empty.
                if (bodyStr!!.startsWith('[')) {
                    try {
                        val forms =
                                gson.fromJson(bodyStr, Array<FormType>::class.java).toList()
                        updateFormType(forms)
                    } catch (e: IllegalStateException) {
                        Log.e(TAG, bodyStr)
                        updateFormType(emptyList())
                    }
                } else {
                    updateFormType(emptyList())
                }
            }
        })
    }

    /**
     * Rebuilds the shared type tables from scratch, so a shorter response does not leave stale
     * types behind.
     */
    private fun updateFormType(forms:List<FormType>) {
        this@ApprovalRecordActivity.runOnUiThread {
            formTypeObject.clear()
            mapFormTypeFormItem.clear()
            listOfFormTypeName.clear()
            formTypeList.clear()
            formTypeObject.addAll(forms)

            // map form type name and form item
            for (i in forms) {
                // Collects distinct types in first-seen order; for types [P, Q, P] the list
                // becomes [P, Q] and the map gets P to the names of the first and third forms and
                // Q to the name of the second.
                if (! listOfFormTypeName.contains(i.WT_Type))
                    listOfFormTypeName.add(i.WT_Type)
            }
            for (j in listOfFormTypeName) {
                var formTypeNameArray : MutableList<FormType> = mutableListOf()
                for (i in forms) {
                    if (i.WT_Type == j)
                        formTypeNameArray.add(i)
                }
                var formItem : MutableList<String> = mutableListOf()
                for (k in formTypeNameArray) {
                    formItem.add(k.WT_Name_TC)
                }
                mapFormTypeFormItem.put(j, formItem)
            }

            // mark status condition as changed
            StatusFragment.isChanged = true

            // lay out the condition pager invisibly, then hide it after submitting the catalog
            val viewPager = findViewById<ViewPager>(R.id.approval_condition_viewpager)
            // INVISIBLE keeps the pager in the layout, unlike GONE, so its pages are laid out
            // while it is not shown.
            viewPager.visibility = View.INVISIBLE
            // Handler() binds to the current thread's looper, and this block is already on the UI
            // thread, so catalogSubmit runs on the UI thread about 100 ms later.
            Handler().postDelayed({
                // get current form type
                catalogSubmit()

                val viewPager = findViewById<ViewPager>(R.id.approval_condition_viewpager)
                viewPager.visibility = View.GONE
            }, 100)
        }
    }

    // app bar and action bar
    private fun initialAppBar() {
        // action bar
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        // A custom title view replaces the default title, so the title text is set on tvTitle from
        // that layout.
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true) //for back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0F
        findViewById<AppCompatTextView>(R.id.tvTitle).setText(R.string.approval_record)
    }

    /**
     * Wires three paths that refetch: the keyboard search key, a submitted query, closing the
     * search, and hiding the keyboard after typing.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_view_interface, menu)
        val searchViewItem = menu!!.findItem(R.id.menu_item_search)
        val searchView = searchViewItem.actionView as SearchView
        // Reflection reaches the SearchView's private text field so an editor listener can be set
        // on it directly; the mOnEditorActionListener lookup only makes the field accessible.
        try { //--- using Reflection API to set imeoption for SearchView
            val clazz: Class<SearchView> = searchView.javaClass
            val searchField = clazz.getDeclaredField("mOnEditorActionListener")
            searchField.isAccessible = true
            val _imeOption = object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    var res = false
                    when (actionId) {
                        // The keyword used here is the one last stored by onQueryTextChange, since
                        // this path does not read the text itself; searchBool is cleared so the
                        // keyboard-closed listener does not fetch a second time.
                        EditorInfo.IME_ACTION_SEARCH -> {
                            println(keyword)
                            searchBool = false
                            hideKeyboard(this@ApprovalRecordActivity)
                            clearFetechByCatalog()
                            fetchForm()
                            res = true
                        }
                        else -> {
                        }
                    }
                    return res
                }
            }
            val fSearch = clazz.getDeclaredField("mSearchSrcTextView")
            fSearch.isAccessible = true
            val actvText = fSearch.get(searchView) as SearchAutoComplete
            actvText.setOnEditorActionListener(_imeOption) // Search press key
        } catch (e: Exception) {
            // Any reflection failure, such as a renamed private field, is rethrown, so menu
            // creation stops with an exception instead of running without the search key handler.
            throw IllegalStateException(e)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(_query: String?): Boolean {
                // A null query becomes an empty keyword, which the URL then sends with no value.
                keyword = _query ?: ""
                hideKeyboard(searchView)
                clearFetechByCatalog()
                fetchForm()
                return true
            }

            // Each edit only stores the keyword and marks it pending; the fetch waits for submit,
            // the search key or the keyboard closing.
            override fun onQueryTextChange(_query: String?): Boolean {
                println(_query)
                keyword = _query ?: ""
                searchBool = true
                return true
            }
        })

        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Returning false lets SearchView carry on with its own close behaviour after the
                // keyword is cleared and the unfiltered list is fetched.
                keyword = ""
                searchBool = false
                clearFetechByCatalog()
                fetchForm()
                return false
            }
        })

        // fetch again when the keyboard is closed after the query was edited
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            // Fires on every layout pass, so searchBool limits it to one fetch per round of edits
            // once the keyboard is gone.
            override fun onGlobalLayout() {
                if (!isSoftInputShown(searchView)) {
                    // Keyboard was closed
                    if (searchBool) {
                        clearFetechByCatalog()
                        fetchForm()
                        searchBool = false
                    }
                }
            }
        }
        searchView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Treats the keyboard as shown when the view's bottom is more than 100 dp below the visible
     * window frame; at density 3.0 the threshold is 300 px, so a 250 px gap counts as hidden.
     */
    private fun isSoftInputShown(rootView: View): Boolean {
        val softKeyboardHeight = 100
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        val dm: DisplayMetrics = rootView.getResources().getDisplayMetrics()
        val heightDiff: Int = rootView.getBottom() - r.bottom
        return heightDiff > softKeyboardHeight * dm.density
    }

    /**
     * The search_record item only shows a short toast, and any other id goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (val id = item?.itemId) {
            R.id.home -> {
                onBackPressed()
                true
            }
            R.id.search_record -> {
                Toast.makeText(this, "search", Toast.LENGTH_SHORT).show()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // dynamic finish
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // endless scroll
    private fun initScrollListener() {
        // Paging is driven only by scroll events; the first page comes from fetchForm.
        val recyclerView = findViewById<RecyclerView>(R.id.approval_record_recyclerview)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val recyclerViewHere = findViewById<RecyclerView>(R.id.approval_record_recyclerview)
                var layoutManager = recyclerViewHere.layoutManager as LinearLayoutManager

                if (dy > 0 && !isLoading) {
                    // The next page is requested only when a scroll down shows the last item fully
                    // and no page is loading, so one scroll to the bottom starts at most one
                    // request, and a layout pass (dy 0) of a short list starts none.
                    if (layoutManager!=null && layoutManager.findLastCompletelyVisibleItemPosition() == groupAdapter.itemCount - 1) {
                        //bottom of list!
                        loadMore()
                    }
                }
            }
        })
    }

    /**
     * isLoading stays true until loadMoreToUI or a failure runs; the scroll listener depends on it
     * to avoid duplicate requests.
     */
    private fun loadMore() {
        // flag loading
        isLoading = true

        // add null item for loading
        groupAdapter.add(NullItem())

        // init parameter for fetch data
        startRowIndex += 20
        // For example, from the first page (0..20) this moves the window to 20..40 before the
        // request is built.
        endRowIndex += 20

        // set fetch url
        val url_get_more = "$YAMANIAPI/api/Form/GetFormSignData?FormItem=$formItem&Sign_Status=$signStatus&Sign_Date_S=$signDateStart&Sign_Date_E=$signDateEnd&Keyword=$keyword&StartRowIndex=$startRowIndex&EndRowIndex=$endRowIndex&returnJSON=true"
        val request = url_get_more.urlGetRequestBuilder()
        Log.d(TAG, "fetch more data, startRowIndex=$startRowIndex, endRowIndex=$endRowIndex")
        // The response is handled by loadMoreToUI, which removes the NullItem added above before
        // appending rows.
        _apiClass.get(url_get_more, fun(_dataStr: String) {
            println(_dataStr)
            // dynamic insert new data or stop loading

            val gson = GsonBuilder().create()
            if (_dataStr.startsWith('[')) {
                try {
                    val dataArray = gson.fromJson(_dataStr, Array<FormData>::class.java)
                    val formListData : List<FormData> = dataArray.toList()
                    loadMoreToUI(formListData)
                } catch (e : Exception) {
                    Log.e(TAG, _dataStr)
                    loadMoreToUI(emptyList())
                }
            } else {
                loadMoreToUI(emptyList())
            }
        }, {
            // A failed page is taken off, and the next scroll asks for it again.
            if (isLoading) {
                // The last item is the NullItem added by this call, and the window steps back 20
                // so the next scroll asks for the same rows.
                groupAdapter.removeGroup(groupAdapter.itemCount - 1)
                startRowIndex -= 20
                endRowIndex -= 20
                isLoading = false
            }
        })
    }

    /**
     * Keeps the rows already shown and appends the new page after removing the placeholder.
     */
    private fun loadMoreToUI(records : List<FormData>) {
        this@ApprovalRecordActivity.runOnUiThread({
            // A filter, search or resume since the request cleared isLoading and reloaded the
            // list, so this page belongs to the old list and is dropped.
            if (!isLoading) return@runOnUiThread

            // remove NullItem
            groupAdapter.removeGroup(groupAdapter.itemCount - 1)

            // update data on GroupAdapter
            if (records.isEmpty()) {
                // An empty page gives a short toast and adds nothing; isLoading is still cleared,
                // so a later scroll asks the next window again.
                Toast.makeText(this, "已無資料", Toast.LENGTH_SHORT).show()
            } else {
                for (data in records)
                    groupAdapter.add(GroupieApprovedItem(data, this))
            }

            // loading flag
            isLoading = false

        })
    }

    // date
    private fun clearFetechByDate() {
        // init parameter for searching
        startRowIndex = 0
        // Both dates go back to their one-year defaults here; dateSubmit and dateClear then
        // overwrite them.
        endRowIndex = 20
        isLoading = false
        signDateStart = getYearAgoDateString(1)
        signDateEnd = getCurrentDateString()
    }

    /**
     * The start and end dates are read from DateFragment's companion fields as they stand at
     * submit time.
     */
    override fun dateSubmit() {
        // disappear ViewPager
        findViewById<ViewPager>(R.id.approval_condition_viewpager).visibility = View.GONE

        // clear data before fetching
        clearFetechByDate()

        // set search parameter
        signDateStart = DateFragment.selectedDateStart
        signDateEnd = DateFragment.selectedDateEnd

        // fetch data
        fetchForm()
    }

    override fun dateClear() {
        // disappear ViewPager
        findViewById<ViewPager>(R.id.approval_condition_viewpager).visibility = View.GONE

        // clear data before fetching
        clearFetechByDate()

        // clear date condition
        signDateStart = "20100101"
        // Clearing the date filter uses a fixed early start date instead of the one-year default,
        // so the range is wider than on first launch.
        signDateEnd = getCurrentDateString()

        // fetch data
        fetchForm()

    }

    /**
     * Tab 2 shows "(1)" while DateFragment.isChanged is set, because the date filter counts as a
     * single condition.
     */
    override fun dateSelected() {
        val layout : TabLayout = findViewById(R.id.approval_condition_tab)
        val tab = layout.getTabAt(2)
        if (DateFragment.isChanged)
            tab!!.text = this.resources.getString(R.string.date) + "(1) $triangle"
        else
            tab!!.text = this.resources.getString(R.string.date) + " $triangle"
    }

    // status
    override fun statusSubmit() {
        // init parameter for searching
        clearFetechByStatus()

        // get select condition
        signStatus = StatusFragment.statusSelected
        // The status value is taken from StatusFragment after the reset, so the reset's empty
        // string is overwritten.
        Log.d(TAG, signStatus)

        // disappear ViewPager
        findViewById<ViewPager>(R.id.approval_condition_viewpager).visibility = View.GONE

        // fetch data
        fetchForm()
    }

    private fun clearFetechByStatus() {
        // init parameter for searching
        startRowIndex = 0
        endRowIndex = 20
        isLoading = false

        // Clearing the status sends an empty Sign_Status parameter.
        signStatus = ""
    }

    override fun statusClear() {
        // disappear ViewPager
        findViewById<ViewPager>(R.id.approval_condition_viewpager).visibility = View.GONE

        // clear data before fetching
        clearFetechByStatus()

        // fetch data
        fetchForm()
    }

    /**
     * Tab 1 shows "(1)" while StatusFragment.isChanged is set; updateFormType sets that flag after
     * each form type load.
     */
    override fun statusSelected() {
        val tab = findViewById<TabLayout>(R.id.approval_condition_tab).getTabAt(1)

        if (StatusFragment.isChanged)
            tab!!.text = this.resources.getString(R.string.status) + "(1) $triangle"
        else
            tab!!.text = this.resources.getString(R.string.status) + " $triangle"
    }

    // catalog / form type
    internal fun clearFetechByCatalog() {
        // init parameter for searching
        startRowIndex = 0
        endRowIndex = 20
        isLoading = false

        // Also called by the search paths, so a keyword search resets the catalog filter until
        // catalogSubmit runs again.
        formItem = ""
    }

    /**
     * Turns the names selected in CatalogFragment into WT_NO values through formTypeObject; with
     * names A and B selected whose forms have WT_NO 3 and 7, formItem becomes "3,7".
     */
    override fun catalogSubmit() {
        // init parameter for searching
        clearFetechByCatalog()

        // get key name of group name
        var strFormItem : MutableList<String> = mutableListOf()

        for (keyClass in CatalogFragment.groupSelectedName.keys) {
            // Every form whose WT_Name_TC matches adds its WT_NO, so a name shared by two forms
            // adds two numbers, and a name absent from formTypeObject adds none.
            val arrayFormTypeName : MutableList<String> = CatalogFragment.groupSelectedName.get(keyClass)!!
            for (eachFormItem in arrayFormTypeName) {
                for (i in formTypeObject) {
                    if (i.WT_Name_TC == eachFormItem)
                        strFormItem.add(i.WT_NO)
                }
            }
        }

        Log.d(TAG, strFormItem.toString())
        // An empty selection gives an empty FormItem parameter.
        formItem = strFormItem.joinToString(",")

        // disappear ViewPager
        findViewById<ViewPager>(R.id.approval_condition_viewpager).visibility = View.GONE

        // fetch data
        fetchForm()
    }

    override fun catalogClear() {
        // disappear ViewPager
        findViewById<ViewPager>(R.id.approval_condition_viewpager).visibility = View.GONE

        // clear data before fetching
        clearFetechByCatalog()

        // fetch data
        fetchForm()
    }

    /**
     * Counts selected names across all groups and leaves out the "all" entry; a group holding
     * [all, A, B] adds 2, and the tab reads catalog(2) with the triangle suffix.
     */
    override fun catalogSelected() {
        // num for catalog
        var numCatalog = 0
        for (keyClass in CatalogFragment.groupSelectedName.keys) {
            val filteredCatalogList = CatalogFragment.groupSelectedName.get(keyClass)!!.filter{ it != this.resources.getString(R.string.all)}
            numCatalog += filteredCatalogList.size
        }

        // update number of catalog
        val tab = findViewById<TabLayout>(R.id.approval_condition_tab).getTabAt(0)
        if (numCatalog > 0)
            tab!!.text = this.resources.getString(R.string.catalog) + "($numCatalog) $triangle"
        else
            tab!!.text = "${getString(R.string.catalog)} $triangle"
    }

    // card click
    private fun setupSetOnItemListener() {
        // Only GroupieApprovedItem rows open the web view, so a tap on the NullItem placeholder
        // does nothing; the item's URL is passed under APPROVAL_CONTENT, and a missing activity is
        // only logged.
        groupAdapter.setOnItemClickListener{ item, view ->
            if (item is GroupieApprovedItem) {
                val WTH_URL = item.item.URL
                try {
                    val intent = Intent(this, WebViewForApprovalActivity::class.java)
                    intent.putExtra(APPROVAL_CONTENT, WTH_URL)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

}
