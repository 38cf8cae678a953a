/*
 * Lets the user search either their meetings or their jobs, depending on the SEARCH_PURPOSE extra.
 * Each onResume starts a chain of server requests, one per status, sent strictly one after
 * another; each response is parsed into a map keyed by status. The search field stays disabled
 * until the chain ends. Until the user types, the list shows saved history rows from
 * UserDataManager. Each keystroke rebuilds the list from the maps, grouping matches under status
 * headings. Tapping a result or history row opens its detail screen and closes this one; history
 * rows can also be removed through the two delegate callbacks.
 */
package com.evsavik.apple.evsavik_mis.senses.event

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.ActionBar

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_BOOKING
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_MANAGEMENT
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_MEETING
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_PROGRESS
import com.evsavik.apple.evsavik_mis.extension.SEARCH_PURPOSE
import com.evsavik.apple.evsavik_mis.extension.SHARE_PREFERENCE_JOB_LIST
import com.evsavik.apple.evsavik_mis.extension.SHARE_PREFERENCE_MEETING_LIST
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.onQueryChanged
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.model.DeleteJobDelegate
import com.evsavik.apple.evsavik_mis.model.DeleteMeetingDelegate
import com.evsavik.apple.evsavik_mis.model.SearchClearJobRow
import com.evsavik.apple.evsavik_mis.model.SearchClearMeetingRow
import com.evsavik.apple.evsavik_mis.model.SearchJobHistoryRow
import com.evsavik.apple.evsavik_mis.model.SearchMeetingHistoryRow
import com.evsavik.apple.evsavik_mis.model.SearchNoResult
import com.evsavik.apple.evsavik_mis.model.SearchSectionTResultWithJobItem
import com.evsavik.apple.evsavik_mis.model.SearchSectionTResultWithMeetingItem
import com.evsavik.apple.evsavik_mis.model.SearchSectionText
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingList
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingInfoActivity
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity
import com.evsavik.apple.evsavik_mis.R

import java.io.IOException

import kotlinx.android.synthetic.main.abs_layout_search.search_et
import kotlinx.android.synthetic.main.activity_search_view.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Implements both delegate interfaces so the history rows built in initialHistoryMeeting and
 * initialHistoryJob can ask this activity to remove themselves.
 */
class SearchViewActivity : BasicActivity(), DeleteMeetingDelegate, DeleteJobDelegate {
    private val TAG = SearchViewActivity::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    /**
     * Shared by the history view, the search results and the removal callbacks; each of them
     * clears or edits the same list of groups.
     */
    private lateinit var groupAdapter : GroupAdapter<ViewHolder>
    /**
     * Work queues of status names: every fetch call removes the head, and the callbacks recurse
     * while items remain, so the queue length equals the number of requests sent.
     */
    private var meetingStatus = mutableListOf<String>()
    private var jobeStatus = mutableListOf<String>()
    /**
     * Keys must match the literal strings the search filter reads. A status whose request failed,
     * or whose body was not a JSON array, has no entry and counts as empty when searching.
     */
    private val meetingData = mutableMapOf<String, List<MeetingList>>()
    private val jobData = mutableMapOf<String, List<JobList>>()
    /**
     * Callers must supply SEARCH_PURPOSE; without it this property stays uninitialized and the
     * first read in initialUi throws.
     */
    private lateinit var searchPurpose : String
    private lateinit var userDataManager : UserDataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_view)
        userDataManager = UserDataManager(this)
        groupAdapter = GroupAdapter()
        search_recyclerview.adapter = groupAdapter

        if (intent != null) {
            val getPurpose = intent.getStringExtra(SEARCH_PURPOSE)
            if (getPurpose != null) searchPurpose = getPurpose
        }

        initialAppBar()
        initialUi()
    }

    override fun onResume() {
        super.onResume()
        // Refilled on every resume because the previous chain emptied them; list order is the
        // order in which requests are sent.
        meetingStatus = mutableListOf("running","finish","cancel")
        jobeStatus = mutableListOf("UnRun","Running","finish","interrupt")

        // Only one chain runs. For any other purpose nothing is fetched, and the search field,
        // disabled in initialUi, stays disabled.
        if (searchPurpose == SEARCH_MY_MEETING || searchPurpose == SEARCH_MY_BOOKING) fetchMeetingList()
        else if (searchPurpose == SEARCH_MY_MANAGEMENT || searchPurpose == SEARCH_MY_PROGRESS) fetchJobList()
    }

    override fun onPause() {
        super.onPause()
        // Cancelled calls reach onFailure with isCanceled true, which stops the recursion, so a
        // paused screen sends no further requests until onResume restarts the chain.
        client.getClientDispatcher().cancelAll()
    }

    /** SEARCH_MY_MEETING -> 0 ; SEARCH_MY_BOOKING -> 1
     *  0 -> 執行中 ; 1 -> 完成; 2 -> 取消 **/

    private fun fetchMeetingList() {
        val getIsOwner = if (searchPurpose == SEARCH_MY_MEETING ) 0 else 1
        // Consumes exactly one status per call; with the queue running, finish, cancel, three
        // requests are sent and the third one's callback calls enableUi.
        val getStatus = meetingStatus.removeAt(0)
        // Row indices 1 to 10000 ask for the whole range in a single page.
        val URL = "$YAMANIAPI/api/Meeting/GetMeetingList?Owner=$getIsOwner&UseStatus=$getStatus&StartRowIndex=1&EndRowIndex=10000&returnJSON=true"
        val requestForMeetingList = urlGetRequestBuilder(URL)

        client.newCall(requestForMeetingList).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // A failed status stays without data and the chain goes on; a call that onPause
                // cancelled ends it, as onResume starts it over.
                if (!call.isCanceled()) { if (meetingStatus.isNotEmpty()) fetchMeetingList() else enableUi() }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()

                // A null body leaves the chain here, so enableUi is never reached and the search
                // field stays disabled.
                if (body == null) throw NullPointerException()
                // Any body that is not an array, such as an error object, is skipped without an
                // entry, but the chain still moves on to the next status.
                if (body.startsWith('[')) {
                    // Replaces any list stored for this status by an earlier resume.
                    meetingData[getStatus] = gson.fromJson(body, Array<MeetingList>::class.java).toList()
                }

                // Fetch the remaining statuses one after another, then allow searching
                if (meetingStatus.isNotEmpty()) fetchMeetingList() else enableUi()
            }
        })
    }

    private fun fetchJobList(){
        // Management purpose sends Mng; SEARCH_MY_PROGRESS sends List.
        val getListType = if (searchPurpose == SEARCH_MY_MANAGEMENT ) "Mng" else "List"
        // Same queue mechanism as fetchMeetingList, here with four statuses. Note that the case of
        // Running differs from the meeting key running.
        val getStatus = jobeStatus.removeAt(0)
        val URL = "$YAMANIAPI/api/Job/GetList?ListType=$getListType&DataStatus=$getStatus&returnJSON=true"
        val requestForJobList = urlGetRequestBuilder(URL)

        Log.d(TAG, "fetch my progress data")

        client.newCall(requestForJobList).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Mirrors the meeting chain: a real failure skips this status and continues, while
                // a cancellation ends the chain.
                if (!call.isCanceled()) { if (jobeStatus.isNotEmpty()) fetchJobList() else enableUi() }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()

                // As in the meeting chain, a null body ends the chain before enableUi.
                if (body == null) throw NullPointerException()
                if (body.startsWith('[')) {
                    jobData[getStatus] = gson.fromJson(body, Array<JobList>::class.java).toList()
                }
                if (jobeStatus.isNotEmpty()) fetchJobList() else enableUi()
            }
        })
    }

    private fun initialUi() {
        // Re-enabled only by enableUi once the fetch chain has finished.
        search_et.isEnabled = false
        when {
            ((searchPurpose == SEARCH_MY_MEETING) || (searchPurpose == SEARCH_MY_BOOKING)) -> {
                search_et.hint = resources.getString(R.string.hint_meeting)
                initialHistoryMeeting()
            }
            ((searchPurpose == SEARCH_MY_MANAGEMENT) || (searchPurpose == SEARCH_MY_PROGRESS)) -> {
                search_et.hint = resources.getString(R.string.hint_task_project)
                initialHistoryJob()
            }
        }

        // Each change rebuilds the whole list from the stored maps, replacing the history rows.
        // The query "rev" matches a subject "Weekly Review" because both sides are lowercased. An
        // empty query matches every item, since any string contains the empty string.
        search_et.onQueryChanged {query ->
            groupAdapter.clear()
            val condition1 = meetingData["running"] ?: listOf()
            val condition2 = meetingData["finish"] ?: listOf()
            val condition3 = meetingData["cancel"] ?: listOf()
            val condition4 = jobData["UnRun"] ?: listOf()
            val condition5 = jobData["Running"] ?: listOf()
            val condition6 = jobData["finish"] ?: listOf()
            val condition7 = jobData["interrupt"] ?: listOf()
            val filterList1 = condition1.filter { it.meeting_Subject.toLowerCase().contains(query.toLowerCase()) }
            val filterList2 = condition2.filter { it.meeting_Subject.toLowerCase().contains(query.toLowerCase()) }
            val filterList3 = condition3.filter { it.meeting_Subject.toLowerCase().contains(query.toLowerCase()) }
            val filterList4 = condition4.filter { it.item_Name.toLowerCase().contains(query.toLowerCase()) }
            val filterList5 = condition5.filter { it.item_Name.toLowerCase().contains(query.toLowerCase()) }
            val filterList6 = condition6.filter { it.item_Name.toLowerCase().contains(query.toLowerCase()) }
            val filterList7 = condition7.filter { it.item_Name.toLowerCase().contains(query.toLowerCase()) }

            // Sections come in a fixed order: three meeting statuses, then four job statuses. A
            // heading is added only when its filtered list is non-empty. If nothing matches, the
            // list is left empty with no SearchNoResult row.
            if (filterList1.isNotEmpty()) {
                groupAdapter.add(SearchSectionText(resources.getString(R.string.not_start_yet_in_progress)))

                filterList1.forEach {
                    groupAdapter.add(SearchSectionTResultWithMeetingItem(it))
                }
            }

            if (filterList2.isNotEmpty()) {
                groupAdapter.add(SearchSectionText(resources.getString(R.string.finish)))

                filterList2.forEach {
                    groupAdapter.add(SearchSectionTResultWithMeetingItem(it))
                }
            }

            if (filterList3.isNotEmpty()) {
                groupAdapter.add(SearchSectionText(resources.getString(R.string.canceled)))

                filterList3.forEach {
                    groupAdapter.add(SearchSectionTResultWithMeetingItem(it))
                }
            }

            if (filterList4.isNotEmpty()) {
                groupAdapter.add(SearchSectionText(resources.getString(R.string.not_start_yet)))

                filterList4.forEach {
                    groupAdapter.add(SearchSectionTResultWithJobItem(it))
                }
            }

            if (filterList5.isNotEmpty()) {
                groupAdapter.add(SearchSectionText(resources.getString(R.string.proceeded)))

                filterList5.forEach {
                    groupAdapter.add(SearchSectionTResultWithJobItem(it))
                }
            }

            if (filterList6.isNotEmpty()) {
                // Finished jobs reuse the same heading string as finished meetings.
                groupAdapter.add(SearchSectionText(resources.getString(R.string.finish)))

                filterList6.forEach {
                    groupAdapter.add(SearchSectionTResultWithJobItem(it))
                }
            }

            if (filterList7.isNotEmpty()) {
                // Interrupted jobs are shown under the canceled heading.
                groupAdapter.add(SearchSectionText(resources.getString(R.string.canceled)))

                filterList7.forEach {
                    groupAdapter.add(SearchSectionTResultWithJobItem(it))
                }
            }
        }

        // Search results are recorded in history before navigating; history rows navigate without
        // being recorded again.
        groupAdapter.setOnItemClickListener { item, _ ->

            when(item) {
                is SearchSectionTResultWithMeetingItem -> {
                    val getMeetingList = item.item
                    // Stored under the same key that initialHistoryMeeting reads, so the chosen
                    // meeting appears in history next time.
                    userDataManager.postMeetingHistoryUser(SHARE_PREFERENCE_MEETING_LIST, getMeetingList)

                    val intent = Intent(this@SearchViewActivity, MeetingInfoActivity::class.java)
                        .putExtra(MRB_ID, getMeetingList.MRB_ID)
                    this@SearchViewActivity.startActivity(intent)
                    this@SearchViewActivity.finish()
                }
                is SearchSectionTResultWithJobItem -> {
                    val getJobList = item.item
                    userDataManager.postJobHistory(SHARE_PREFERENCE_JOB_LIST, getJobList)
                    // A job of type Proj opens the project screen with its id and title. Any other
                    // type opens the work detail screen with JI_ID, progress and an empty project
                    // status.
                    if (getJobList.jobType == "Proj") {
                        val intent = Intent(this, ProjectManagerActivity::class.java)
                            .putExtra(PROJECT_ID, getJobList.proj_ID)
                            .putExtra(PROJECT_TITLE,getJobList.item_Name)
                        this.startActivity(intent)
                        this.finish()
                    } else {
                        val intent = Intent(this, WorkDetailMainActivity::class.java)
                            .putExtra(JI_ID, getJobList.JI_ID)
                            .putExtra(PROGRESS, getJobList.job_Progress)
                            .putExtra(PROJECT_STATUS, "")
                        this.startActivity(intent)
                        this.finish()
                    }
                }
                is SearchMeetingHistoryRow -> {
                    val getMeetingList = item.item
                    val intent = Intent(this@SearchViewActivity, MeetingInfoActivity::class.java)
                        .putExtra(MRB_ID, getMeetingList.MRB_ID)
                    this@SearchViewActivity.startActivity(intent)
                    this@SearchViewActivity.finish()
                }
                is SearchJobHistoryRow -> {
                    val getJobList = item.item

                    if (getJobList.jobType == "Proj") {
                        val intent = Intent(this, ProjectManagerActivity::class.java)
                            .putExtra(PROJECT_ID, getJobList.proj_ID)
                            .putExtra(PROJECT_TITLE,getJobList.item_Name)
                        this.startActivity(intent)
                        this.finish()
                    } else {
                        val intent = Intent(this, WorkDetailMainActivity::class.java)
                            .putExtra(JI_ID, getJobList.JI_ID)
                            .putExtra(PROGRESS, getJobList.job_Progress)
                            .putExtra(PROJECT_STATUS, "")
                        this.startActivity(intent)
                        this.finish()
                    }
                }
                is SearchClearMeetingRow -> {
                    // After clearing, only the heading remains; unlike initialHistoryMeeting, no
                    // SearchNoResult row is added.
                    userDataManager.removeAllChatHistory(SHARE_PREFERENCE_MEETING_LIST)
                    groupAdapter.clear()
                    groupAdapter.add(SearchSectionText(resources.getString(R.string.last_search_record)))
                }
                is SearchClearJobRow -> {
                    userDataManager.removeAllJobHistory(SHARE_PREFERENCE_JOB_LIST)
                    groupAdapter.clear()
                    groupAdapter.add(SearchSectionText(resources.getString(R.string.last_search_record)))
                }
            }
        }
    }

    private fun initialHistoryMeeting() {
        // History entries are JSON strings, decoded one by one into MeetingList.
        val getMeetingList = userDataManager.getHistoryMeeting(SHARE_PREFERENCE_MEETING_LIST)
        val gson = GsonBuilder().create()
        groupAdapter.add(SearchSectionText(resources.getString(R.string.last_search_record)))

        // Resulting layout is the heading at index 0, history rows at 1..n and the clear row at
        // n+1. An empty history gives the heading plus SearchNoResult.
        if (getMeetingList.isEmpty())  groupAdapter.add(SearchNoResult())

        else {
            getMeetingList.forEach {
                val chatHistory = gson.fromJson(it, MeetingList::class.java)
                groupAdapter.add(SearchMeetingHistoryRow(chatHistory, this@SearchViewActivity))
            }
            groupAdapter.add(SearchClearMeetingRow())
        }
    }

    private fun initialHistoryJob() {
        // Job history is read through getHistoryMeeting, but with the job key, and each entry is
        // decoded as JobList.
        val getMeetingList = userDataManager.getHistoryMeeting(SHARE_PREFERENCE_JOB_LIST)
        val gson = GsonBuilder().create()
        groupAdapter.add(SearchSectionText(resources.getString(R.string.last_search_record)))

        if (getMeetingList.isEmpty()) groupAdapter.add(SearchNoResult())

        else {
            getMeetingList.forEach {
                val chatHistory = gson.fromJson(it, JobList::class.java)
                groupAdapter.add(SearchJobHistoryRow(chatHistory, this@SearchViewActivity))
            }
            groupAdapter.add(SearchClearJobRow())
        }
    }

    override fun removeHistoryJob(position: Int, jobList: JobList) {
        // Position is the adapter index passed in by the row itself.
        groupAdapter.removeGroup(position)
        userDataManager.removeJobHistory(SHARE_PREFERENCE_JOB_LIST, jobList)
        // Two remaining groups mean only the heading and the clear row are left. For example,
        // heading, one row and clear row make three groups; removing the row leaves two, so the
        // clear row at index 1 is dropped.
        if (groupAdapter.itemCount == 2) groupAdapter.removeGroup(1)
    }

    override fun removeHistoryMeeting(position: Int, meetingList: MeetingList) {
        groupAdapter.removeGroup(position)
        userDataManager.removeMeetingHistory(SHARE_PREFERENCE_MEETING_LIST, meetingList)
        // Same rule as removeHistoryJob: once the last history row is gone, the clear row at index
        // 1 is removed, leaving only the heading.
        if (groupAdapter.itemCount == 2) groupAdapter.removeGroup(1)
    }

    private fun enableUi() {
        // Called from OkHttp callback threads, so the view change is posted to the UI thread.
        runOnUiThread {
            search_et.isEnabled = true
            Log.d(TAG, meetingData.toString())
            Log.d(TAG, jobData.toString())
        }
    }

    /** Top info Action Bar **/
    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        // initialUi reads search_et from this custom view, which is why onCreate calls
        // initialAppBar first.
        supportActionBar?.setCustomView(R.layout.abs_layout_search)
        supportActionBar?.elevation = 0f
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The confirm_cancel item closes the screen; the event still goes on to the superclass.
        if (item?.itemId == R.id.confirm_cancel) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_related_project_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
