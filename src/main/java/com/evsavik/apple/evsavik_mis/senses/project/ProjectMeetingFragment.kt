/*
 * Lists one project's meetings under month headings and opens a meeting's details when its row is
 * tapped. setProjectId must be called before the fragment resumes, because onResume builds the
 * request URL from the stored id and refetches on every resume. The request runs through OkHttp;
 * its callback parses the JSON array with Gson and hands the list to updateUI, which moves to the
 * UI thread before rebuilding the rows. The adapter created in onCreateView is shared by the click
 * handler, the RecyclerView and updateUI.
 */
package com.evsavik.apple.evsavik_mis.senses.project

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.DateListItem
import com.evsavik.apple.evsavik_mis.model.EmptyItem
import com.evsavik.apple.evsavik_mis.model.ProjectMeetingItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectMeetingData
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingInfoActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ProjectMeetingFragment(): Fragment() {
    private val TAG = ProjectMeetingFragment::class.java.simpleName

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Month label of the most recent header row; it is reset from the first meeting at the start
     * of each non-empty rebuild.
     */
    private var displayDate = ""

    private val client = ServerApi.getEvsavikHttpClient()
    /**
     * Stays empty until setProjectId runs, in which case the query is sent with an empty Proj_ID.
     */
    private var projId = ""

    /**
     * Returns the same instance so the call can be chained right after construction.
     */
    fun setProjectId(projectId: String): ProjectMeetingFragment {
        projId = projectId
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        groupAdapter = GroupAdapter()
        return inflater.inflate(R.layout.fragment_project_meeting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only meeting rows respond; taps on headers or the empty row do nothing.
        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is ProjectMeetingItem) {
                val intent = Intent(activity!!, MeetingInfoActivity::class.java)
                    .apply {
                        putExtra(MRB_ID, item.item.MRB_ID)
                    }
                startActivity(intent)
            }
        }

        val recyclerView = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.my_project_meeting_recyclerview)
        recyclerView.adapter = groupAdapter
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the fragment becomes visible, for example after returning from a
        // meeting's detail screen.
        fetchProjectMeetingData()
    }

    private fun fetchProjectMeetingData() {
        val url = "$YAMANIAPI/api/Job/GetMeetingList?Proj_ID=$projId&returnJSON=true"
        val request = urlGetRequestBuilder(url)

        // enqueue runs the call asynchronously, so these callbacks arrive off the main thread and
        // must not touch views directly.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                val body = response.getResponseBodyString()
                val gsonBuilder = GsonBuilder().create()
                if (body == null) {
                    // Nothing readable came back; the previous list stays on screen.
                    return
                }
                // Only a JSON array carries meetings; anything else shows the empty state
                if (body.startsWith('[')) {
                    val json = gsonBuilder.fromJson(body, Array<ProjectMeetingData>::class.java)
                    val list: List<ProjectMeetingData> = json.toList()
                    Log.d(TAG, list.toString())
                    updateUI(list)
                }
                else {
                    // An empty list makes updateUI show a single EmptyItem row.
                    updateUI(mutableListOf())
                }
            }

            // A failed request is only logged, so the adapter keeps whatever it showed before.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }
        })
    }

    private fun updateUI(meetingList: List<ProjectMeetingData>) {
        // activity is null once the fragment is detached, and then the update is silently dropped.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {

                // Clearing first makes each response replace the list instead of appending to it.
                groupAdapter.clear()

                if (meetingList.isEmpty()) {
                    groupAdapter.add(EmptyItem())
                }
                else {
                    displayDate = meetingList[0].startDate.dateFormateTransfer("yyyy/MM/dd", "y年M月")
                    groupAdapter.add(DateListItem(displayDate))

                    for (meeting in meetingList) {
                        val date = meeting.startDate.dateFormateTransfer("yyyy/MM/dd", "y年M月")
                        // A header is added only when the month differs from the previous
                        // meeting's, in server order: months A, A, B give header A, two rows,
                        // header B, one row, and a later A would get a second A header.
                        if (date != displayDate) {
                            displayDate = date
                            groupAdapter.add(DateListItem(date))
                        }
                        groupAdapter.add(ProjectMeetingItem(meeting))
                    }
                }
            }
        })
    }
}
