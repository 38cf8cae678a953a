/*
 * Shows a project's jobs as two lists. Incomplete jobs go in one adapter, below an add-work row
 * when the user may add work. Completed jobs go in a second adapter behind a toggle row. Jobs are
 * downloaded on every resume, and on a visibility change when the hosting activity's force-update
 * flag is set. Both the success and error callbacks feed initialUi, which rebuilds both adapters
 * on the UI thread and keeps the split lists in fields, so the toggle can expand completed jobs
 * without another download. Clicks open the add-work or job-detail screens for a result.
 */
package com.evsavik.apple.evsavik_mis.senses.project

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.ProjectJobListEcho
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.extension.CREATING_BY_PROJECT
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.model.AddWorkItem
import com.evsavik.apple.evsavik_mis.model.DisplayCompleteItem
import com.evsavik.apple.evsavik_mis.model.ProjectJobDataItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectJobData
import com.evsavik.apple.evsavik_mis.senses.event.AddWorkActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity

import okhttp3.Call

class ProjectWorkFragment : Fragment() {

    private val TAG = ProjectWorkFragment::class.java.simpleName
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    private lateinit var displayCompleteGroupAdapter: GroupAdapter<ViewHolder>
    private val client = ServerApi.evsavikHttpClient
    private val dataStatus = "ALL"
    private var completeList: List<ProjectJobData>? = null
    private var incompleteList : List<ProjectJobData>? = null
    /**
     * Whether completed jobs are currently expanded under the toggle row. It survives reloads, so
     * initialUi re-adds completed jobs while this is true.
     */
    private var isDisplayCompleteItem = false
    private val REQ_WORK = 701
    private val REQ_TASK = 702
    private var projId : String = ""

    /**
     * Returns this so it can be chained after construction. It must run before the first onResume,
     * because downloadProjectJob sends projId.
     */
    fun setProjectId(projectId : String) : ProjectWorkFragment {
        this.projId = projectId
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapters are created here rather than in onViewCreated, so they already exist when
        // onResume starts the download and they outlive view recreation.
        groupAdapter = GroupAdapter<ViewHolder>()
        displayCompleteGroupAdapter = GroupAdapter<ViewHolder>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_work_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerview = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.project_job_recyclerview)
        recyclerview.adapter = groupAdapter

        val displayCompleteRecyclerview = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.diaplay_complete_recyclerview)
        displayCompleteRecyclerview.adapter = displayCompleteGroupAdapter

        groupAdapter.setOnItemClickListener { item, _ ->
            when(item){
                is AddWorkItem ->{
                    // Adding work is limited to the project manager. A non-empty pmAccount that
                    // differs from the current user's account shows a toast, while an empty
                    // pmAccount lets anyone through.
                    if(ProjectInfoFragment.pmAccount != "" && ProjectInfoFragment.pmAccount != MainActivity.currentEmployeeProfile!!.user_Account) {
                        Toast.makeText(activity, "新增工作權限為專案負責人", Toast.LENGTH_SHORT).show()
                    }else{
                        AddWorkActivity.startForResult(activity!!, REQ_WORK,projId)
                    }
                }
                is ProjectJobDataItem -> {

                    val intent = Intent(activity!!, WorkDetailMainActivity::class.java)
                    // Only launches from the incomplete list carry CREATING_BY_PROJECT. The
                    // completed-list branch below leaves it out.
                    intent.putExtra(CREATING_BY_PROJECT, true)
                    intent.putExtra(JI_ID, item.item.JI_ID)
                    intent.putExtra(PROGRESS, item.item.job_Progress)
                    println(ProjectInfoFragment.projStatus)
                    intent.putExtra(PROJECT_STATUS,ProjectInfoFragment.projStatus)
                    startActivityForResult(intent, REQ_TASK)
                }
            }
        }
        displayCompleteGroupAdapter.setOnItemClickListener { item, _ ->
            when(item){
                is DisplayCompleteItem -> {
                    if (!isDisplayCompleteItem) {
                        requireView().findViewById<TextView>(com.evsavik.apple.R.id.display_task_toggle).text = context!!.resources.getString(R.string.hide_finish_task)
                        // Expanding appends each completed job after the toggle row, which stays
                        // at index 0.
                        completeList?.forEach {item ->
                            displayCompleteGroupAdapter.add(ProjectJobDataItem(item, context!!))
                        }
                        isDisplayCompleteItem = true
                    } else {
                        requireView().findViewById<TextView>(com.evsavik.apple.R.id.display_task_toggle).text = context!!.resources.getString(R.string.display_finish_task)
                        // keep only the toggle item at the top
                        for (i in displayCompleteGroupAdapter.itemCount downTo 2) {
                            displayCompleteGroupAdapter.removeGroup(i - 1)
                        }
                        isDisplayCompleteItem = false
                    }
                }
                is ProjectJobDataItem -> {
                    val intent = Intent(activity!!, WorkDetailMainActivity::class.java)
                    intent.putExtra(JI_ID, item.item.JI_ID)
                    intent.putExtra(PROGRESS, item.item.job_Progress)
                    println(ProjectInfoFragment.projStatus)
                    intent.putExtra(PROJECT_STATUS, ProjectInfoFragment.projStatus)
                    startActivityForResult(intent, REQ_TASK)
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        downloadProjectJob()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The flag is cleared before downloading, so each force-update request causes just one
        // reload however often visibility changes.
        if (ProjectManagerActivity.isForceUpdate) {
            ProjectManagerActivity.isForceUpdate =false
            downloadProjectJob()
            Log.d(TAG, "it is visible to User")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored. The task case needs no refresh here because
        // onResume downloads the jobs again when this fragment comes back.
        if(resultCode != RESULT_OK) return
        when(requestCode){
            REQ_WORK -> {
                Log.d(TAG, "The add work is set result ok")
                // Tells the parent ViewPager's adapter that its data changed, so its pages can
                // refresh after new work is added.
                activity?.findViewById<ViewPager>(com.evsavik.apple.R.id.project_manager_viewpager)?.adapter?.notifyDataSetChanged()
            }
            REQ_TASK -> {
                Log.d(TAG,"return from task")

            }
        }
    }

    private fun downloadProjectJob(){
        HttpApiGun.downloadProjectJobDataList(projId, "All", object: ProjectJobListEcho(){
            override fun onSuccess(body: Array<ProjectJobData>) {
                // The callbacks call initialUi, which itself posts to the UI thread before
                // touching the adapters.
                initialUi(body.toList())
            }

            override fun onError(call: Call, error: Any) {
                // An error is rendered as an empty response. The add-work row is still rebuilt,
                // and the split lists keep whatever they held before.
                initialUi(listOf())
            }

        })
    }

    fun initialUi(projectJobData: List<ProjectJobData>){
        activity?.runOnUiThread {
            // Both adapters are cleared first, so each download replaces the lists instead of
            // appending duplicates.
            groupAdapter.clear()
            displayCompleteGroupAdapter.clear()

            run {
                // return@run leaves only this block, so the job lists below are still built for
                // users who are not the manager.
                if (ProjectInfoFragment.pmAccount != "" && ProjectInfoFragment.pmAccount != MainActivity.currentEmployeeProfile!!.user_Account) {
                    return@run                }
                // The add-work row appears only for these four statuses. Any other status shows
                // jobs without it.
                if (ProjectInfoFragment.projStatus == "Running" || ProjectInfoFragment.projStatus == "Temp" || ProjectInfoFragment.projStatus == "Wait" || ProjectInfoFragment.projStatus == "Confirm"){
                    groupAdapter.add(AddWorkItem())
                }
            }

            if (projectJobData.isNotEmpty()) {
                // Jobs are split by exact string match on "100.00". For example, "99.50" lands in
                // incomplete, "100.00" in complete, and "100" would count as incomplete.
                incompleteList = projectJobData.filter {
                    it.job_Progress != "100.00"
                }
                completeList = projectJobData.filter {
                    it.job_Progress == "100.00"
                }
            }

            if (!incompleteList.isNullOrEmpty()) {
                incompleteList!!.forEach {
                    groupAdapter.add(ProjectJobDataItem(it, context!!))
                }
            }

            if (!completeList.isNullOrEmpty()){
                // The toggle row is added whenever completed jobs exist. The jobs themselves
                // follow it only while the section is expanded.
                displayCompleteGroupAdapter.add(DisplayCompleteItem())

                completeList!!.forEach {
                    if (isDisplayCompleteItem) {
                        displayCompleteGroupAdapter.add(ProjectJobDataItem(it, context!!))
                    }
                }
            }
        }

    }



}
