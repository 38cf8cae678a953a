/*
 * Shows the department's projects as a clickable list loaded from the GetManagerList endpoint. On
 * every resume it copies the filter values held statically on DeptTaskActivity and records itself
 * in DeptTaskActivity.deptProjectFragment. It then starts one asynchronous request whose OkHttp
 * callback parses a JSON array into ManagerList rows and passes them to updateUi, which rebuilds
 * the adapter on the UI thread. The adapter is created in onCreate and attached in onViewCreated,
 * so it outlives view recreation. Tapping a row opens ProjectManagerActivity for that project.
 */
package com.evsavik.apple.evsavik_mis.senses.more.department_work

import android.content.Intent
import android.net.Uri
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
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.extension.DataTypes
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ManagerList
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.ManageProjItem
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity

import java.io.IOException

import kotlinx.android.synthetic.main.fragment_dept_project.view.*

import okhttp3.Response

class DeptProjectFragment : Fragment() {
    /**
     * Taken from the runtime class's simple name and used only to log response bodies.
     */
    private val TAG = this::class.java.simpleName
    /**
     * The client comes from ServerApi and other screens use it too, so cancelling must be limited
     * to this fragment's own call.
     */
    private val client = ServerApi.evsavikHttpClient
    /**
     * Assigned in onCreate, which runs before onViewCreated and onResume, the two places that use
     * it.
     */
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Holds only the most recent request; each fetch replaces it.
     */
    private var call: okhttp3.Call? = null

    /**
     * Filter snapshot, refreshed from DeptTaskActivity on each resume; an empty value still goes
     * into the query as an empty parameter, e.g. "ItemStatus=&".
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
        return inflater.inflate(R.layout.fragment_dept_project, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().proj_recyclerview.adapter = groupAdapter
    }

    override fun onResume() {
        super.onResume()
        dataType = DataTypes.PROJ.value
        itemStatus = DeptTaskActivity.itemStatus
        dataCompany = DeptTaskActivity.dataCompany
        dataDept = DeptTaskActivity.dataDept
        dataEmpAccount = DeptTaskActivity.dataEmpAccount
        startDate = DeptTaskActivity.startDate
        endDate = DeptTaskActivity.endDate
        orderBy = DeptTaskActivity.orderBy
        // Overwrites the static field with this instance on every resume.
        DeptTaskActivity.deptProjectFragment = this
        // Calling setOnItemClickListener again replaces the earlier listener, so repeated resumes
        // do not stack handlers.
        initialUi()
        // Every resume sends a new request, so returning to this screen reloads the list with the
        // current filters.
        fetchMangerList()
    }

    override fun onPause() {
        super.onPause()
        // Cancels this fragment's own queued or running call on the shared client; calls other
        // screens started on that client are left running.
        call?.cancel()
    }

    private fun initialUi() {
        groupAdapter.setOnItemClickListener { item, view ->
            if (item is ManageProjItem) {
                val projData = item.item
                // activity!! throws if the fragment is no longer attached when the click is
                // handled.
                val intent = Intent(this.activity!!, ProjectManagerActivity::class.java)
                intent.putExtra(PROJECT_ID, projData.proj_ID)
                intent.putExtra(PROJECT_TITLE, projData.item_Name)
                startActivity(intent)
            }
        }
    }

    private fun fetchMangerList() {
        // DataDept is read straight from DeptTaskActivity rather than from the copy taken in
        // onResume; the values are URL encoded before insertion.
        val url = YAMANIAPI +
                "/api/Job/GetManagerList?DataType=${Uri.encode(dataType)}&ItemStatus=${Uri.encode(itemStatus)}&DataCompany=${Uri.encode(dataCompany)}&DataDept=${Uri.encode(DeptTaskActivity.dataDept)}&DataEmpAccount=${Uri.encode(dataEmpAccount)}&Prelim_DateS=${Uri.encode(startDate)}&Prelim_DateE=${Uri.encode(endDate)}&OrderBy=${Uri.encode(orderBy)}&returnJSON=true"
        println(url)
        val request = url.urlGetRequestBuilder()

        // The call is stored before enqueue, so onPause can cancel it while it is still waiting in
        // the queue.
        client.newCall(request).also { call = it }.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                e.printStackTrace()
                // A cancel from onPause also arrives here as an IOException; the isCanceled check
                // keeps it from showing a toast.
                if (!call.isCanceled()) showMessage("Unable to load projects")
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                val data = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                // The activity flag is cleared on every response, before the body is checked.
                DeptTaskActivity.isSetFromFilter = false
                Log.d(TAG, data)
                // Only a body starting with '[' is parsed as a list; any other body leaves the
                // current rows untouched, including an empty body.
                if (data?.startsWith('[') == true) {
                    // Gson maps each array element to a ManagerList; a body that starts with '['
                    // but is not valid JSON makes fromJson throw on the OkHttp callback thread.
                    val jobData = gson.fromJson(data, Array<ManagerList>::class.java).toList()
                    updateUi(jobData)
                }
            }
        })
    }

    private fun updateUi(jobData: List<ManagerList>) {
        // If the fragment has been detached before the response arrives, activity is null and the
        // result is dropped.
        val a = activity ?: return
        a.runOnUiThread {
            // Clearing first replaces the whole list; for example, 3 old rows and 2 new ones leave
            // exactly 2 on screen.
            groupAdapter.clear()
            jobData.forEach {
                groupAdapter.add(
                    ManageProjItem(
                        it, a
                    )
                )
            }
        }
    }

    /**
     * The toast is posted to the UI thread because callers run on OkHttp threads; nothing is shown
     * once activity is null.
     */
    fun showMessage(message: String) {
        activity?.runOnUiThread {
            Toast.makeText(this.activity!!, message, Toast.LENGTH_SHORT).show()
        }
    }
}
