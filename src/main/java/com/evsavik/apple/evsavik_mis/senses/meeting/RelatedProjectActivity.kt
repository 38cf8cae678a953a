/*
 * Lets the user pick one project to link from a list fetched from the server, and hands the choice
 * back to the calling activity as a result. startForResult passes in the id of the project already
 * linked. onCreate builds the adapter and wires the click, search and keyboard handlers, then
 * starts an asynchronous fetch whose callback rebuilds the list on the UI thread through updateUI.
 * selectedProjectIndex is the shared state: it holds the adapter position of the ticked row, is
 * changed by item clicks, search and updateUI, and is read by the confirm menu item to choose the
 * result. The menu item's title decides whether confirming cancels or returns a project.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.RELATED_PROJECT
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.onQueryChanged
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.RelateProjectHeader
import com.evsavik.apple.evsavik_mis.model.RelateProjectItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectList
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import java.io.IOException
import java.io.Serializable

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RelatedProjectActivity : BasicActivity() {

    companion object {
        /**
         * Starts the picker expecting a result under code; projId is the project already linked,
         * and the empty default marks none, which makes the no-related-project row preselected.
         */
        fun startForResult(activity: Activity, code: Int, projId: String = "") {
            val intent = Intent(activity, RelatedProjectActivity::class.java)
            intent.putExtra(PROJECT_ID, projId)
            activity.startActivityForResult(intent, code)
        }
    }

    private val TAG = RelatedProjectActivity::class.java.simpleName
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>

    private val client = ServerApi.evsavikHttpClient
    private var fetchedList = mutableListOf<ProjectList>()
    private var projectLists = mutableListOf<ProjectList>()
    private var noRelateProjectList = mutableListOf<ProjectList>()

    /**
     * Adapter position of the selected row. The initial 1 is the no-related-project row that
     * updateUI places right after the first header at position 0; -1 means there is no usable
     * selection, as set while a search query changes.
     */
    private var selectedProjectIndex = 1

    /**
     * Id passed in by the caller; updateUI compares each fetched project id with it to preselect
     * that row.
     */
    private var previousProjId = ""
    private lateinit var nullProject: ProjectList
    private lateinit var confirmToggle: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related_project)

        val nullName = resources.getString(R.string.no_relate_project)
        // Placeholder row for choosing no project, built once so that every updateUI pass can put
        // it at position 1.
        nullProject = ProjectList("", "", "", nullName)

        intent?.let {
            it.getStringExtra(PROJECT_ID)?.let { projId ->
                previousProjId = projId
            }
        }

        groupAdapter = GroupAdapter<ViewHolder>()
        findViewById<RecyclerView>(com.evsavik.apple.R.id.project_list_recyclerView).adapter = groupAdapter
        initialAppBar()
        initialUI()
        scrolltoHideKeyboard()
        fetchProjectList()
    }


    private fun initialUI() {
        groupAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(item: Item<ViewHolder>, view: View) {
                // Headers, rows whose project name is empty and the row already ticked are
                // ignored, so a tap never changes the selection for them.
                if (item is RelateProjectHeader) return
                item as RelateProjectItem
                if (item.proj.proj_Name.isEmpty()) return
                if (item.isSelected) return

                val tick_iv = view.findViewById<ImageView>(com.evsavik.apple.R.id.selected_iv)
                tick_iv.visibility = View.VISIBLE
                item.isSelected = true
                val cur = groupAdapter.getAdapterPosition(item)

                // Untick the previous row before storing the new position. This is skipped at -1,
                // because during a search the adapter holds only filtered rows without headers and
                // an old position would point at the wrong row.
                if (selectedProjectIndex != -1) {
                    //收回其他item的已選取個體
                    (groupAdapter.getItem(selectedProjectIndex) as RelateProjectItem)
                        .also {
                            it.isSelected = false
                            it.toggleOff()
                        }
                }
                selectedProjectIndex = cur
                (groupAdapter.getItem(selectedProjectIndex) as RelateProjectItem)
                    .also {
                        // The first tap turns the menu item into the complete action, so
                        // onOptionsItemSelected returns the project instead of cancelling.
                        confirmToggle.title = resources.getString(R.string.complete)
                    }
            }
        })

        // Filters only the named projects, by case-insensitive substring; the unnamed projects and
        // the placeholder never appear in results. Example: query "AB" matches a project named
        // "Lab Plan", since both sides are lowercased to "ab" and "lab plan".
        findViewById<EditText>(com.evsavik.apple.R.id.search_et).onQueryChanged {query->
            selectedProjectIndex = -1
            val mProjectLists: MutableList<ProjectList> = mutableListOf()
            for (project in projectLists) {
                if (project.proj_Name.toLowerCase().contains(query.toLowerCase())) {
                    mProjectLists.add(project)
                }
            }

            if (query.isEmpty()) {
                // An empty query restores the full grouped list; position 1 is the placeholder
                // row, which updateUI then replaces if a project matches previousProjId.
                selectedProjectIndex = 1
                updateUI()
                findViewById<ImageView>(com.evsavik.apple.R.id.cancel_search).visibility = View.GONE
            } else {
                // Search results are shown as a flat list with no headers and nothing ticked, so
                // adapter positions here differ from those in the grouped list.
                groupAdapter.clear()
                findViewById<ImageView>(com.evsavik.apple.R.id.cancel_search).visibility = View.VISIBLE
                mProjectLists.forEach { project ->
                    groupAdapter.add(RelateProjectItem(project, false))
                }
            }
        }



        findViewById<ImageView>(com.evsavik.apple.R.id.cancel_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Emptying the field goes through the query handler above, whose empty-query
                // branch rebuilds the full list and hides this button.
                findViewById<EditText>(com.evsavik.apple.R.id.search_et).setText("")
            }
        })
    }


    private fun scrolltoHideKeyboard() {
        findViewById<RecyclerView>(com.evsavik.apple.R.id.project_list_recyclerView).setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val imm =  getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<EditText>(com.evsavik.apple.R.id.search_et).windowToken, 0)
                // Returning false leaves the touch unconsumed, so the list still scrolls and rows
                // still receive clicks.
                return false
            }
        })
    }


    private fun fetchProjectList() {
        val request = urlGetRequestBuilder(YAMANIAPI + "/api/Job/GetProjList?returnJSON=true")
        // The callback runs on OkHttp's background thread, which is why the parsed list is handed
        // to updateUI instead of touching views here. A failed request only prints the stack trace
        // and leaves the list as it is.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                //to convert the jsonString into results
                val jsonString = response.getResponseBodyString()
                if (jsonString != null) {
                    val gson  = GsonBuilder().create()
                    // Only a body that starts with '[' is parsed as an array of projects. Any
                    // other body, or an empty one, leaves the list as it is.
                    when (jsonString.firstOrNull()) {
                        '[' -> {
                            // The fetched array replaces the previous list wholesale; updateUI
                            // derives all rows from it.
                            fetchedList = gson.fromJson(
                                    jsonString,
                                    Array<ProjectList>::class.java
                                ).toList().toMutableList()
                            updateUI()
                        }
                    }
                } else
                    throw  NullPointerException()
            }
        })
    }

    /**
     * Empties the adapter and the two derived lists so that each updateUI pass rebuilds from
     * fetchedList without duplicating rows.
     */
    private fun clear() {
        groupAdapter.clear()
        projectLists.clear()
        noRelateProjectList.clear()
    }

    private fun updateUI() {
        // Posted to the main thread because it is called from the network callback as well as from
        // the search handler.
        runOnUiThread(object : Runnable {
            override fun run() {
                clear()

                val normalOption = resources.getString(R.string.normal)
                val myProject = resources.getString(R.string.my_project)
                val otherProject = resources.getString(R.string.other_project)

                // Rows go in a fixed order: header at 0, the placeholder at 1, the my-project
                // header, named projects, the other-project header, then projects with an empty
                // name.
                groupAdapter.add(RelateProjectHeader(normalOption))
                if (previousProjId.isEmpty())
                    groupAdapter.add(RelateProjectItem(nullProject, true))
                else
                    groupAdapter.add(RelateProjectItem(nullProject, false))

                // Projects are split by whether their name is empty; the search handler scans only
                // projectLists.
                fetchedList.forEach { project ->
                    if (project.proj_Name.isNotEmpty())
                        projectLists.add(project)
                    else
                        noRelateProjectList.add(project)
                }

                groupAdapter.add(RelateProjectHeader(myProject))
                projectLists.forEach { project ->
                    val isSelected = project.proj_ID == previousProjId
                    groupAdapter.add(RelateProjectItem(project, isSelected))
                    // itemCount - 1 is the position of the row just added. Example: with named
                    // projects A and B and previousProjId equal to B's id, rows are header 0,
                    // placeholder 1, header 2, A 3, B 4, so the index becomes 4.
                    if (isSelected) selectedProjectIndex = groupAdapter.itemCount - 1
                }

                groupAdapter.add(RelateProjectHeader(otherProject))
                noRelateProjectList.forEach { project ->
                    val isSelected = project.proj_ID == previousProjId
                    groupAdapter.add(RelateProjectItem(project, isSelected))
                    if (isSelected) selectedProjectIndex = groupAdapter.itemCount - 1
                }

            }
        })
    }


    private fun initialAppBar() {
        // Shows only the custom view in the action bar, with its shadow removed.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout_search)
        supportActionBar?.elevation = 0F
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.confirm_cancel) {
            // The title becomes the complete text only after a row has been tapped; while it
            // equals the cancel text, confirming returns RESULT_CANCELED even if a row was
            // preselected.
            if (confirmToggle.title == resources.getString(R.string.cancel)) {
                setResult(RESULT_CANCELED)
                finish()
            } else if (selectedProjectIndex != -1) {
                val selectedProj = (groupAdapter.getItem(selectedProjectIndex) as RelateProjectItem).proj
                // The project is passed as Serializable under RELATED_PROJECT for the caller's
                // onActivityResult.
                val intent = Intent().putExtra(RELATED_PROJECT, selectedProj as Serializable)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_related_project_menu, menu)
        // confirmToggle is lateinit, so the click handler and onOptionsItemSelected depend on this
        // having run first; a null menu throws here.
        confirmToggle = menu!!.findItem(R.id.confirm_cancel)
        return super.onCreateOptionsMenu(menu)


    }

    override fun onBackPressed() {
        // Back closes the screen without setting a result, so the caller receives RESULT_CANCELED.
        super.onBackPressed()
        finish()
    }



}
