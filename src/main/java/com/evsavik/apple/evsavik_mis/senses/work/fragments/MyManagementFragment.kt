/*
 * Lists the jobs and projects the user manages, filtered by a status picked in a spinner. Each
 * selection stores the matching status string, fetchMyManagement requests the list from the server
 * for that status, and updateUI turns the parsed JobList entries into work or project rows.
 * Tapping a row opens a detail screen for a result, and an OK result reloads the list. The
 * fragment shares state with MainActivity through isFromAddProject, idProject and isForceUpdate.
 * While isFromAddProject is set, the list is held on "UnRun" until the new project appears, and
 * that project is then opened automatically.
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
import android.widget.ImageButton
import android.widget.Spinner
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.adapters.TaskPageViewAdapter
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.CANCEL_PROJECT
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_MANAGEMENT
import com.evsavik.apple.evsavik_mis.extension.SEARCH_PURPOSE
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.model.EmptyItem
import com.evsavik.apple.evsavik_mis.model.JobProjListItem
import com.evsavik.apple.evsavik_mis.model.JobWorkListItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList
import com.evsavik.apple.evsavik_mis.senses.event.SearchViewActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity

class MyManagementFragment : Fragment() {

    private val TAG = MyManagementFragment::class.java.simpleName
    lateinit var taskPageViewAdapter: TaskPageViewAdapter
    /**
     * Both child screens are started with this one request code, so onActivityResult reloads after
     * either of them returns OK.
     */
    private val REQ_TASK = 524
    /**
     * Spinner positions index straight into this list, so position 0 sends "UnRun", 1 sends
     * "Running" and 3 sends "interrupt".
     */
    private val status = listOf("UnRun","Running","finish","interrupt","all")
    /**
     * Sent as the DataStatus query value on every fetch and checked by the add-project guards.
     */
    private var managementStatus : String = status[0]
    private val client = ServerApi.evsavikHttpClient
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Read once from the fragment arguments; true selects the "interrupt" filter at start-up
     * instead of "Running".
     */
    private var isFromCancelProject : Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new adapter is created with each view, so rows from an earlier view are not carried
        // over.
        groupAdapter = GroupAdapter()
        return inflater.inflate(R.layout.fragment_my_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ArrayAdapter.createFromResource(
            context!!,
            R.array.work_state,
            R.layout.spinner_item
        ).also { adapter ->
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.my_management_spinner).adapter = adapter
            adapter.setDropDownViewResource(R.layout.spiner_text_color)
        }
        if (arguments != null){
            isFromCancelProject = arguments!!.getBoolean(CANCEL_PROJECT,false)
            // The flag is removed after it is read, so the arguments no longer request the
            // "interrupt" filter if the view is built again from them.
            if (arguments != null) arguments!!.remove(CANCEL_PROJECT)
        }
        // The default selection is set before the listener is attached below, and the listener
        // reads status[position] whenever a selection is reported.
        if (isFromCancelProject){
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.my_management_spinner).setSelection(3)
        }else{
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.my_management_spinner).setSelection(1)
        }

        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.my_management_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // While a newly added project is pending, any other selection is forced back to
                // "UnRun", and only the "UnRun" selection fetches. The forced reselect fires this
                // listener again with position 0, which then does the fetch.
                managementStatus = status[position]
                if (MainActivity.isFromAddProject){
                    if (position != 0) requireView().findViewById<Spinner>(com.evsavik.apple.R.id.my_management_spinner).setSelection(0)
                    if (managementStatus == "UnRun"){
                        fetchMyManagement()
                    }
                }else{
                    fetchMyManagement()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        // Only work and project rows respond to taps; the EmptyItem placeholder matches neither
        // branch.
        groupAdapter.setOnItemClickListener { item, clickedView ->
            if (item is JobWorkListItem){

                val intent = Intent(activity!!, WorkDetailMainActivity::class.java)
                intent.putExtra(JI_ID,item.item.JI_ID)
                intent.putExtra(PROGRESS,item.item.job_Progress)
                // Work rows opened from this list pass an empty project status.
                intent.putExtra(PROJECT_STATUS,"")

                // Shared-element views are looked up in the clicked row's view
                val optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity!!,
                    androidx.core.util.Pair.create(clickedView.findViewById<View>(R.id.joblist_item_name_tv), getString(
                        R.string.transition_title)),
                    androidx.core.util.Pair.create(clickedView.findViewById<View>(R.id.joblist_date_tv), getString(
                        R.string.transition_date)),
                    androidx.core.util.Pair.create(clickedView.findViewById<View>(R.id.joblist_progressBar), getString(
                        R.string.transition_progressbar))
                )
                startActivityForResult(intent,REQ_TASK,optionsCompat.toBundle())
            }else if(item is JobProjListItem){
                val intent = Intent(activity!!,ProjectManagerActivity::class.java)
                intent.putExtra(PROJECT_ID,item.item.proj_ID)
                intent.putExtra(PROJECT_TITLE,item.item.item_Name)
                startActivityForResult(intent,REQ_TASK)
            }
        }

        // The recycler gets the adapter here, and later fetches fill the same adapter through
        // updateUI.
        val recycler = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.my_management_recyclerview)
        recycler.adapter = groupAdapter
        requireView().findViewById<ImageButton>(com.evsavik.apple.R.id.my_management_finish_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The search screen is started without a request code, so returning from it does
                // not trigger the reload in onActivityResult.
                val searchIntent = Intent(activity,SearchViewActivity::class.java)
                searchIntent.putExtra(SEARCH_PURPOSE,SEARCH_MY_MANAGEMENT)
                startActivity(searchIntent)
            }

        })
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG,"onStart is being called in management")
        // When a project was just added, the spinner is moved to "UnRun" and the list is also
        // fetched directly. Setting the same position again does not fire the listener, so without
        // this call nothing would load if "UnRun" was already selected.
        if (MainActivity.isFromAddProject){
            requireView().findViewById<Spinner>(com.evsavik.apple.R.id.my_management_spinner).setSelection(0)
            fetchMyManagement()
        }else if (MainActivity.isForceUpdate){
            fetchMyManagement()
        }
    }
    override fun onPause() {
        super.onPause()
        // Cancels all calls queued or running on the shared HTTP client's dispatcher when the
        // fragment pauses.
        client.getClientDispatcher().cancelAll()
    }

    override fun onDetach() {
        super.onDetach()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed child screens leave the list as it is; only RESULT_OK with REQ_TASK
        // reloads.
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == REQ_TASK){
                fetchMyManagement()
                Log.d(TAG,"my manager fragment is called by onActivityResult")
            }
        }
    }
    fun fetchMyManagement() {

        // While a new project is pending, any status other than "UnRun" is skipped, so another
        // list cannot replace the one that holds the new project.
        if (MainActivity.isFromAddProject && managementStatus != "UnRun" ){
            return
        }

        // With managementStatus "Running", the request is YAMANIAPI +
        // "/api/Job/GetList?ListType=Mng&DataStatus=Running&returnJSON=true".
        val url = YAMANIAPI + "/api/Job/GetList?ListType=Mng&DataStatus=$managementStatus&returnJSON=true"
        Log.d(TAG,"fetch my management data")

            _apiClass.get(url, {
                val gson = GsonBuilder().create()
                // Anything other than a JSON array is shown as an empty list
                if(it.isNotEmpty() && it[0] == '['){
                    Log.d(TAG,it)

                    // The whole array is parsed into JobList objects, then turned into a list for
                    // updateUI.
                    val r = gson.fromJson(it, Array<JobList>::class.java)
                    val myManagementList = r.toList()
                    updateUI(myManagementList)
                }else{
                    updateUI(emptyList())
                }
            }, {

        })


    }

    private fun updateUI(myManagementList: List<JobList>) {
        // Adapter changes are posted to the UI thread. If the fragment has no activity, the
        // Runnable is never posted and the result is dropped.
        activity?.runOnUiThread(object : Runnable{
            override fun run() {
                groupAdapter.clear()
                // An empty list still shows one EmptyItem row rather than a blank recycler.
                if (myManagementList.isEmpty()){
                    groupAdapter.add(EmptyItem())
                }else{
                    for (i in myManagementList.indices){
                        // Only jobType "Job" gives a work row; any other value, null included,
                        // gives a project row.
                        if (myManagementList[i].jobType == "Job"){
                            groupAdapter.add(JobWorkListItem(myManagementList[i]))
                        }else{
                            groupAdapter.add(JobProjListItem(myManagementList[i],context!!))
                        }

                    }

                    // Open the newly added project once it shows up in the list
                    if (MainActivity.isFromAddProject && managementStatus == "UnRun"){

                        // Every entry is wrapped as a project item, jobs included, and its proj_ID
                        // is compared with MainActivity.idProject. The first match clears the
                        // add-project flag, opens that project and returns. If nothing matches,
                        // the flag stays set, so the next "UnRun" fetch searches again.
                        for (i in myManagementList.indices){
                            val item = JobProjListItem(myManagementList[i],context!!)

                            if (item.item.proj_ID == MainActivity.idProject){
                                MainActivity.isFromAddProject = false
                                val intent = Intent(activity!!,ProjectManagerActivity::class.java)
                                intent.putExtra(PROJECT_ID,item.item.proj_ID)
                                intent.putExtra(PROJECT_TITLE,item.item.item_Name)
                                startActivityForResult(intent,REQ_TASK)
                                return
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Selecting position 0 fires the spinner listener only if the position changes, and that
     * listener then fetches the "UnRun" list.
     */
    fun updateSpinnerToUnRun(){
        requireView().findViewById<Spinner>(com.evsavik.apple.R.id.my_management_spinner).setSelection(0)
    }

}
