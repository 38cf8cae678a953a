/*
 * Shows the files of the document-management item passed in the intent. They are loaded from the
 * server on each resume and filtered locally as the user types. onCreate reads the item, attaches
 * a GroupAdapter to the recycler view and sets up the app bar and search field. onResume then
 * calls fetchFileList, whose OkHttp callback stores the result in fileList and redraws it through
 * updateList. The search listener and the fetch callback both read fileList and the search text,
 * so a refetch keeps the current filter. Tapping a file opens FileWebViewActivity with its link
 * and original name.
 */
package com.evsavik.apple.evsavik_mis.senses.more.document_manage

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.GsonBuilder
import com.r0adkll.slidr.Slidr
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.DOC_MANAGE_LIST
import com.evsavik.apple.evsavik_mis.extension.FILE_CONTENT_URL
import com.evsavik.apple.evsavik_mis.extension.FILE_TITLE
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.onQueryChanged
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DocManageList
import com.evsavik.apple.evsavik_mis.model.data.evsavik.FileList
import com.evsavik.apple.evsavik_mis.model.view_holder.document.FileListItem
import com.evsavik.apple.evsavik_mis.model.view_holder.document.FileNullItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_document_list.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DocumentListActivity : BasicActivity() {

    /**
     * Read from the DOC_MANAGE_LIST extra in onCreate; initialAppBar, fetchFileList and the
     * request URL all read it.
     */
    private lateinit var docManageItem: DocManageList

    private val client = ServerApi.evsavikHttpClient
    /**
     * Unfiltered list from the last parsed response; the search listener builds filtered copies
     * from it and never changes it.
     */
    private var fileList = mutableListOf<FileList>()
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    private var itemName = ""
    private var searchString = ""
    private var isInitial = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_list)

        //Slidr
        Slidr.attach(this)

        intent.takeIf {
            it != null
        }?.let {
            docManageItem = intent.getParcelableExtra(DOC_MANAGE_LIST) ?: return@let
        }

        // Created before initialUi runs, because initialUi registers the item click listener on
        // this adapter.
        groupAdapter = GroupAdapter()
        val recyclerView = file_list_recyclerview
        recyclerView.adapter = groupAdapter

        initialAppBar()
        initialUi()
    }

    override fun onResume() {
        super.onResume()
        fetchFileList()
    }

    private fun initialUi() {
        val queryEt = search_file_et
        // Matching ignores case on both sides, so the query "PLAN" keeps "site_plan.pdf". An empty
        // query shows the whole list and hides the cancel button. A query with no matches clears
        // the adapter without adding the FileNullItem placeholder.
        queryEt.onQueryChanged {
            cancel_file_search.visibility = View.VISIBLE
            val filteredList = mutableListOf<FileList>()
            for (item in fileList) {
                if (item.fileName.toLowerCase().contains(it.toLowerCase())) {
                    filteredList.add(item)
                }
            }
            if (it.isEmpty()) {
                updateList(fileList)
                cancel_file_search.visibility = View.GONE
            } else {
                groupAdapter.clear()
                for (item in filteredList) {
                    groupAdapter.add(FileListItem(item, this))
                }
            }
        }
        val cancelBtn = cancel_file_search
        // Empties the search field and hides the button itself.
        cancelBtn.setOnClickListener {
            search_file_et.setText("")
            cancel_file_search.visibility = View.GONE
        }
        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is FileListItem) {
                val ftem = item.item
                // The link is fileURL followed directly by fileName, with nothing inserted between
                // them. The screen title uses fileName_Ori instead.
                val url = ftem.fileURL + ftem.fileName
                try {
                    val intent = Intent(this, FileWebViewActivity::class.java)
                    intent.putExtra(FILE_CONTENT_URL, url)
                    intent.putExtra(FILE_TITLE, ftem.fileName_Ori)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun fetchFileList() {
        var refId = ""
        // RefID is proj_ID unless it equals "0", in which case JI_ID is used. For example, proj_ID
        // "0" and JI_ID "57" send RefID=57.
        if (docManageItem.proj_ID != "0") {
            refId = docManageItem.proj_ID
        } else {
            refId = docManageItem.JI_ID
        }
        val url = "$YAMANIAPI/api/DocMng/GetFileList?ItemType=" +
                "${docManageItem.jobType}&RefID=$refId&SearchString=$searchString&returnJSON=true"
        val request = urlGetRequestBuilder(url)
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val resString = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                // A body starting with '[' is parsed as a JSON array of files; any other body,
                // such as an error object, shows the empty placeholder. An empty or missing body
                // shows the placeholder too.
                if (resString?.startsWith('[') == true) {
                    val list = gson.fromJson(
                        resString,
                        Array<FileList>::class.java
                    ).toList()
                    // fileList is replaced on the UI thread, the same thread the search listener
                    // reads it on. The current search text is then applied again, so a refresh
                    // keeps the visible filter; with empty text every name matches.
                    runOnUiThread {
                        fileList.clear()
                        fileList.addAll(list)
                        val query = search_file_et.text.toString().toLowerCase()
                        updateList(list.filter { it.fileName.toLowerCase().contains(query) })
                    }
                } else {
                    // Can be called from the callback thread, because updateList posts its work to
                    // the UI thread.
                    updateList(emptyList())
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    // After a network failure, rows that are already shown stay visible; the
                    // placeholder appears only when the list is empty.
                    if (groupAdapter.itemCount == 0) {
                        updateList(emptyList())
                    }
                }
            }
        })
    }

    /**
     * Rebuilds the adapter from scratch each time. An empty list becomes a single FileNullItem
     * row, so the screen is never left blank by this path.
     */
    private fun updateList(list: List<FileList>) {
        runOnUiThread {
            groupAdapter.clear()
            if (list.isEmpty()) {
                groupAdapter.add(FileNullItem())
            } else {
                for (item in list) {
                    groupAdapter.add(FileListItem(item, this))
                }
            }
        }
    }

    private fun initialAppBar() {
        // Setting displayOptions replaces all flags with the custom view only. The next two calls
        // turn the home/up button back on, and the abs_layout title shows the item's name.
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        val mTitleTextView = tvTitle as AppCompatTextView
        mTitleTextView.text = docManageItem.item_Name
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            // Sends the home item to onBackPressed, the same path as onSupportNavigateUp, so all
            // three exits behave alike.
            R.id.home -> {

                onBackPressed()

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling and closes this screen explicitly.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
