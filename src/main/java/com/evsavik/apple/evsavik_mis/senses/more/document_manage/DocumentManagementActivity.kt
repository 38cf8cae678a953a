/*
 * Shows a list of managed documents fetched from the server for one status, lets the user narrow
 * it by item name on the device, and opens a tapped document in DocumentListActivity. onResume
 * calls fetchDoc, whose OkHttp callback stores the full result in docList and passes a possibly
 * filtered copy to updateList, which rebuilds the Groupie adapter on the UI thread. The status
 * spinner changes listStatus and fetches again, while the search box filters docList without a
 * request. isInitial holds back the spinner until the first fetch has answered.
 */
package com.evsavik.apple.evsavik_mis.senses.more.document_manage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.r0adkll.slidr.Slidr
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.DOC_MANAGE_LIST
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.onQueryChanged
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DocManageList
import com.evsavik.apple.evsavik_mis.model.view_holder.document.DocManageListItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DocumentManagementActivity: BasicActivity() {
    // Http Client
    private val client = ServerApi.evsavikHttpClient

    // status
    private val status = listOf("UnRun", "Running", "finish", "interrupt")
    /**
     * status maps spinner positions to Status values by index, so position 2 sends Status=finish;
     * the list starts on the first entry, UnRun.
     */
    private var listStatus = status[0]
    /**
     * Holds the last full server result that the search box filters, and is replaced only inside
     * runOnUiThread.
     */
    private var docList = mutableListOf<DocManageList>()
    /**
     * Sent as the ItemName parameter of every fetch; matching by name otherwise happens on the
     * device.
     */
    private var itemName = ""

    /**
     * The spinner reports a selection when it is first laid out; while this is true that call is
     * ignored, so it does not repeat the fetch from onResume. updateList or a failed request sets
     * it to false.
     */
    private var isInitial = true

    // groupAdapter
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_management)
        // Portrait is locked only below Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Setup Slide Close
        Slidr.attach(this)

        // Initial AbsLayout
        initialAppBar()
        // Initial GroupAdapter
        groupAdapter = GroupAdapter()
        // groupAdapter has to exist before initialUi, which registers its click listener, and
        // before onResume, whose fetch fills it.
        val rv = findViewById<RecyclerView>(com.evsavik.apple.R.id.doc_recyclerview)
        rv.adapter = groupAdapter

        // Initial Ui
        initialUi()
    }

    override fun onResume() {
        super.onResume()
        // Fetches on every resume, so returning from a document shows fresh data for the current
        // status and search text.
        fetchDoc()
    }

    private fun fetchDoc() {
        // The values are placed in the URL without encoding; with listStatus Running the request
        // is .../GetList?Status=Running&ItemName=&returnJSON=true.
        val url = "$YAMANIAPI/api/DocMng/GetList?Status=$listStatus&ItemName=$itemName&returnJSON=true"
        client.newCall(urlGetRequestBuilder(url)).enqueue(object: Callback {
            // A failed request logs, leaving the current list on screen; later spinner picks
            // still fetch.
            override fun onFailure(call: Call, e: IOException) { e.printStackTrace(); runOnUiThread { isInitial = false } }

            // Runs on an OkHttp worker thread, so list and view changes are posted with
            // runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gBuilder = GsonBuilder()
                val gson = gBuilder.create()
                // Only a JSON array holds documents; anything else shows an empty list
                if (body?.firstOrNull() == '[') {
                    val tempList = gson.fromJson<Array<DocManageList>>(body, Array<DocManageList>::class.java).toList()
                    runOnUiThread {
                        docList.clear()
                        docList.addAll(tempList)
                        // Applies the current search text again, ignoring case: the query inv
                        // keeps an item named Invoice A.
                        val query = findViewById<EditText>(com.evsavik.apple.R.id.search_doc_et).text.toString()
                        updateList(if (query.isEmpty()) tempList else tempList.filter { it.item_Name.toLowerCase().contains(query.toLowerCase()) })
                    }
                } else {
                    // updateList posts its own work to the UI thread, so it can be called from
                    // here, and it also ends the initial state.
                    updateList(emptyList())
                }
            }
        })
    }


    /**
     * Replaces every adapter row with list and clears isInitial; it can be called from any thread
     * because the work is posted.
     */
    private fun updateList(list: List<DocManageList>) {
        runOnUiThread {
            groupAdapter.clear()
            isInitial = false
            if (list.isNotEmpty()) {
                list.forEach { item ->
                    groupAdapter.add(DocManageListItem(item, this@DocumentManagementActivity))
                }
            }
        }
    }

    private fun initialUi() {
        // Setup Spinner of Status
        val stateAdapter = ArrayAdapter.createFromResource(this@DocumentManagementActivity, R.array.work_state_doc, R.layout.spinner_item)
        findViewById<Spinner>(com.evsavik.apple.R.id.doc_spinner).apply {
            adapter = stateAdapter
            stateAdapter.setDropDownViewResource(R.layout.spiner_text_color)
            onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                // position indexes status directly, so R.array.work_state_doc must have at most
                // four entries, in the same order.
                override fun onItemSelected(p0: AdapterView<*>?, view: View?, position: Int, p3: Long) {
                    if (!isInitial) {
                        listStatus = status[position]
                        // Clearing the search text first means the new result, which fetchDoc
                        // filters by that text, is shown unfiltered.
                        this@DocumentManagementActivity.findViewById<EditText>(com.evsavik.apple.R.id.search_doc_et).setText("")
                        fetchDoc()
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) { }
            }
        }

        // Search EditText
        findViewById<EditText>(com.evsavik.apple.R.id.search_doc_et).apply {
            onQueryChanged { query ->
                // local search start
                val cancelButton = this@DocumentManagementActivity.findViewById<ImageView>(com.evsavik.apple.R.id.cancel_search)
                cancelButton.visibility = View.VISIBLE
                // Filters only docList, with no request; an empty query restores the full list and
                // hides the clear button, while any other text shows the button.
                val filteredList: List<DocManageList> = docList.filter { it.item_Name.toLowerCase().contains(query.toLowerCase()) }
                if (query.isEmpty()) {
                    updateList(docList)
                    cancelButton.visibility = View.GONE
                } else {
                    groupAdapter.clear()
                    filteredList.forEach {
                        groupAdapter.add(DocManageListItem(it, this@DocumentManagementActivity))
                    }
                }
            }
        }

        // Cancel Search
        findViewById<ImageView>(com.evsavik.apple.R.id.cancel_search).setOnClickListener {
            findViewById<EditText>(com.evsavik.apple.R.id.search_doc_et).apply {
                setText("")
            }
            findViewById<ImageView>(com.evsavik.apple.R.id.cancel_search).apply {
                visibility = View.GONE
            }
        }

        // ClickListener on RecyclerView
        groupAdapter.setOnItemClickListener { item, _ ->
            val selectItem = (item as DocManageListItem).item
            // The adapter only ever receives DocManageListItem rows, which the cast above relies
            // on; the document is sent as a Parcelable extra under DOC_MANAGE_LIST.
            val intent = Intent(this@DocumentManagementActivity, DocumentListActivity::class.java)
            intent.putExtra(
                DOC_MANAGE_LIST,
                selectItem as Parcelable
            )
            startActivity(intent)
        }
    }

    private fun initialAppBar() {
        supportActionBar?.apply {
            displayOptions     = ActionBar.DISPLAY_SHOW_CUSTOM
            // tvTitle is inside this custom layout, so the layout has to be set before the title
            // lookup below.
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            elevation = 0f
        }
        val titleTv     = findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)
        titleTv.text   = resources.getString(R.string.doc_manage)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.home -> {
                // The home item takes the same path as the system back key.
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
    /**
     * The up arrow also goes through onBackPressed, and the event is reported as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
