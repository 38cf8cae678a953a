/*
 * Shows a job list filtered by a status chosen in a spinner, and opens a detail or project screen
 * when a row is tapped. onViewCreated wires the spinner, the row click handler and the search
 * button. onResume, spinner changes and an RESULT_OK return call fetchMyProgress, which sends a
 * GET through _apiClass and hands the parsed entries to updateUI on the UI thread. isInitial is
 * shared by the spinner listener, updateUI and the second fetch callback, so the spinner's first
 * event does not repeat the onResume load. onPause cancels calls on the client's dispatcher.
 */
package com.evsavik.apple.evsavik_mis.senses.work.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.TaskPageViewAdapter
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_PROGRESS
import com.evsavik.apple.evsavik_mis.extension.SEARCH_PURPOSE
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.model.EmptyItem
import com.evsavik.apple.evsavik_mis.model.JobProjListItem
import com.evsavik.apple.evsavik_mis.model.JobWorkListItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList
import com.evsavik.apple.evsavik_mis.senses.event.SearchViewActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity

import kotlinx.android.synthetic.main.fragment_my_progress.view.*

class MyProgressFragment : Fragment() {
    private val TAG = MyProgressFragment::class.java.simpleName
    // Created in onCreateView, before onViewCreated attaches its click listener and sets it on the
    // recycler view.
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    private val client = ServerApi.evsavikHttpClient
    lateinit var taskPageViewAdapter: TaskPageViewAdapter
    // Request code for both the work detail and project manager launches; onActivityResult reloads
    // only when this code comes back with RESULT_OK.
    private val REQ_TASK = 524
    var isInitial = true

    // Indexed by spinner position and sent as DataStatus, so the order and count must match
    // R.array.work_state; for example, position 4 sends "all", and a sixth entry would index past
    // the end.
    private val status = listOf("UnRun", "Running", "finish", "interrupt", "all")
    // Defaults to status[1], "Running", matching the spinner's setSelection(1).
    private var listStatus = status[1]

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        groupAdapter = GroupAdapter()
        return inflater.inflate(R.layout.fragment_my_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ArrayAdapter.createFromResource(
                context!!,
                R.array.work_state,
                R.layout.spinner_item
        ).also { adapter ->
            requireView().my_progress_spinner.apply {
                setAdapter(adapter)
                adapter.setDropDownViewResource(R.layout.spiner_text_color)
            }
        }
        // Index 1 keeps the visible choice in line with listStatus's default, so the first load
        // and the spinner agree.
        requireView().my_progress_spinner.setSelection(1)
        requireView().my_progress_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips the first selection event fired by setSelection(1) before any fetch has
                // ended; isInitial turns false once a fetch succeeds or fails, so the initial load
                // comes from onResume instead of the spinner.
                if (!isInitial) {
                    listStatus = status[position]
                    fetchMyProgress()
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        // EmptyItem rows match neither branch, so tapping them does nothing.
        groupAdapter.setOnItemClickListener { item, itemView ->
            if (item is JobWorkListItem) {
                val intent = Intent(activity!!, WorkDetailMainActivity::class.java)
                intent.putExtra(JI_ID, item.item.JI_ID)
                intent.putExtra(PROGRESS, item.item.job_Progress)
                intent.putExtra(PROJECT_STATUS, "")
                // Pairs the row's name, date and progress bar views with transition names so they
                // animate into the matching views of WorkDetailMainActivity.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity!!,
                        androidx.core.util.Pair.create(itemView.findViewById<View>(R.id.joblist_item_name_tv), getString(R.string.transition_title)),
                        androidx.core.util.Pair.create(itemView.findViewById<View>(R.id.joblist_date_tv), getString(R.string.transition_date)),
                        androidx.core.util.Pair.create(itemView.findViewById<View>(R.id.joblist_progressBar), getString(R.string.transition_progressbar)))
                startActivityForResult(intent, REQ_TASK, options.toBundle())
            } else if (item is JobProjListItem) {
                // Project rows have no shared-element transition and pass the project id and item
                // name instead of the job id.
                val intent = Intent(activity!!, ProjectManagerActivity::class.java)
                intent.putExtra(PROJECT_ID, item.item.proj_ID)
                intent.putExtra(PROJECT_TITLE, item.item.item_Name)
                startActivityForResult(intent, REQ_TASK)
            }
        }
        requireView().my_progress_recyclerview.adapter = groupAdapter
        // Started without a request code, so returning from search never reaches onActivityResult
        // or triggers a reload.
        requireView().my_progress_finish_btn.setOnClickListener {
            Intent(activity, SearchViewActivity::class.java).also {
                it.putExtra(SEARCH_PURPOSE, SEARCH_MY_PROGRESS)
                startActivity(it)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart is being called in progress")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onStart is being called in progress")
        // Runs on every resume, so the list is reloaded each time the fragment comes back into
        // view with the current listStatus.
        fetchMyProgress()
    }

    override fun onPause() {
        super.onPause()
        // Cancels queued and running calls on the client's dispatcher while paused; onResume
        // issues a new fetch.
        client.getClientDispatcher().cancelAll()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_TASK) {
            fetchMyProgress()
            Log.d(TAG, "my progress fragment is called by onActivityResult")
        }
    }

    fun fetchMyProgress() {
        // listStatus is inserted without encoding, which works because every value in status is
        // plain letters, e.g. "...DataStatus=Running&returnJSON=true".
        val url = "$YAMANIAPI/api/Job/GetList?ListType=List&DataStatus=$listStatus&returnJSON=true"
        Log.d(TAG, "fetch my progress data")
        // The first callback receives the response body; the second only clears isInitial, so a
        // failure leaves the current rows on screen.
        _apiClass.get(url, {
            val gson = GsonBuilder().create()
            // only a JSON array response is read as job entries
            if (it.startsWith('[')) {
                val jobArray = gson.fromJson<Array<JobList>>(it, Array<JobList>::class.java)
                val jobList = jobArray.toList()
                updateUI(jobList)
            } else {
                updateUI(emptyList())
            }
        }, { isInitial = false })
    }

    private fun updateUI(jobList: List<JobList>) {
        // Posting to the UI thread lets the callbacks run on any thread; if the fragment has no
        // activity or context, the update is dropped.
        activity?.runOnUiThread {
            val ctx = context ?: return@runOnUiThread
            // Cleared here, after the first result, so later spinner changes trigger
            // fetchMyProgress; a failed fetch clears it too.
            isInitial = false
            // The whole list is rebuilt on each result; an empty result shows a single EmptyItem
            // instead of a blank view.
            groupAdapter.clear()
            if (jobList.isEmpty()) {
                groupAdapter.add(EmptyItem())
            } else {
                jobList.forEach { jobItem ->
                    if (jobItem.jobType == "Job") {
                        groupAdapter.add(JobWorkListItem(jobItem))
                    } else {
                        groupAdapter.add(JobProjListItem(jobItem, ctx))
                    }
                }
            }
        }
    }
}
