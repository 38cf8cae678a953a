/*
 * Shows the department's tasks grouped under project headers, loaded from the GetManagerList
 * endpoint with DataType set to the job type. Each resume copies the filter values kept statically
 * on DeptTaskActivity and starts an asynchronous request. The OkHttp callback parses a JSON array
 * into ManageTaskList rows, and updateUi rebuilds the adapter on the UI thread with one header per
 * project name. The request is not kept, so onPause cancels through the client's dispatcher.
 * Tapping a task opens WorkDetailMainActivity.
 */
package com.evsavik.apple.evsavik_mis.senses.more.department_work

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.extension.DataTypes
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ManageTaskList
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.ManageTaskHeader
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.ManageTaskItem
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity

import java.io.IOException

import kotlinx.android.synthetic.main.fragment_dept_task_item.view.*

import okhttp3.Response

class DeptTaskItemFragment : Fragment() {
    private val TAG = this::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    /**
     * Created in onCreate so it exists before onViewCreated attaches it and before onResume fills
     * it.
     */
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>

    /**
     * Filter snapshot, refreshed on each resume; the values stay empty strings until the first
     * resume.
     */
    private var dataType = ""
    private var itemStatus = ""
    private var dataCompany = ""
    private var dataDept = ""
    private var dataEmpAccount = ""
    private var startDate = ""
    private var endDate = ""
    private var orderBy = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupAdapter = GroupAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dept_task_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().task_recyclerview.adapter = groupAdapter
        // The click listener is set once per created view, not on each resume.
        initialUi()
    }

    override fun onResume() {
        super.onResume()
        dataType = DataTypes.JOB.value
        itemStatus = DeptTaskActivity.itemStatus
        dataCompany = DeptTaskActivity.dataCompany
        dataDept = DeptTaskActivity.dataDept
        dataEmpAccount = DeptTaskActivity.dataEmpAccount
        startDate = DeptTaskActivity.startDate
        endDate = DeptTaskActivity.endDate
        orderBy = DeptTaskActivity.orderBy

        // Each resume sends a fresh request, so the list reloads whenever the screen returns.
        fetchMangerList()
    }

    override fun onPause() {
        super.onPause()
        // cancelAll acts on every queued and running call of the shared client's dispatcher, not
        // only this fragment's request.
        client.getClientDispatcher().cancelAll()
    }

    private fun initialUi() {
        groupAdapter.setOnItemClickListener { item, view ->
            if (item is ManageTaskItem) {
                val taskData = item.item
                val intent = Intent(this.activity!!, WorkDetailMainActivity::class.java)
                intent.putExtra(JI_ID, taskData.JI_ID)
                intent.putExtra(PROGRESS, taskData.job_Progress)
                // An empty status is always passed for tasks opened from this list.
                intent.putExtra(PROJECT_STATUS, "")
                startActivity(intent)
            }
        }
    }

    private fun fetchMangerList() {
        // Filter values are inserted as they stand, without URL encoding, and DataDept is read
        // straight from DeptTaskActivity instead of the local copy.
        val url = "$YAMANIAPI" +
                "/api/Job/GetManagerList?DataType=$dataType&ItemStatus=$itemStatus&DataCompany=$dataCompany&DataDept=${DeptTaskActivity.dataDept}&DataEmpAccount=$dataEmpAccount&Prelim_DateS=$startDate&Prelim_DateE=$endDate&OrderBy=$orderBy&returnJSON=true"
        val request = url.urlGetRequestBuilder()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                e.printStackTrace()
                // Calls cancelled in onPause end here too and are kept silent; other failures show
                // the exception message, or its toString when the message is null.
                if (!call.isCanceled()) {
                    showMessage(e.message ?: e.toString())
                }
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                val data = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                // The flag is reset for every response, whether or not the body is parsed.
                DeptTaskActivity.isSetFromFilter = false
                Log.d(TAG, data.toString())
                // A body that is not a JSON array, or is empty, is ignored and the old list stays on
                // screen.
                if (data?.startsWith('[') == true) {
                    // Each array element becomes a ManageTaskList; invalid JSON after a leading
                    // '[' throws on the callback thread.
                    val jobData = gson.fromJson(data, Array<ManageTaskList>::class.java).toList()
                    updateUi(jobData)
                }
            }
        })
    }

    private fun updateUi(jobData: List<ManageTaskList>) {
        // A response that arrives after detach finds activity null and is discarded.
        val a = activity ?: return
        a.runOnUiThread {
            groupAdapter.clear()
            // One header per project name, followed by that project's tasks
            jobData.map { it.proj_Name }.toSortedSet().toList().forEach {
                // Tasks with an empty project name get a header from a string resource instead of
                // a blank title.
                if(it == "") {
                    val title = a.resources.getString(R.string.non_relate_proj_task)
                    groupAdapter.add(ManageTaskHeader(title))
                } else {
                    groupAdapter.add(ManageTaskHeader(it))
                }
                // Every name in the set comes from the rows, so each task appears under exactly
                // one header; the list is scanned once per distinct name.
                val filterData = jobData.filter { data -> data.proj_Name == it }
                filterData.forEach { itemData ->
                    groupAdapter.add(
                        ManageTaskItem(itemData, a)
                    )
                }
            }
        }
    }

    /**
     * Posts the toast to the UI thread because it is called from OkHttp's callback thread.
     */
    private fun showMessage(data: String) {
        activity?.runOnUiThread {
            Toast.makeText(this.activity!!, data, Toast.LENGTH_SHORT).show()
        }
    }
}
