/*
 * Shows meetings for a fixed owner, filtered by the status picked in a spinner and grouped under
 * date headers; tapping a meeting opens its detail screen. A full fetch asks for rows from zero up
 * to endRowIndex and replaces the whole list. Scrolling to the last row appends the next block of
 * 20 rows through an OkHttp call. The two paths share startRowIndex, endRowIndex, isLoading and
 * pageCall: a full fetch drops any pending page by clearing pageCall, and a page result is applied
 * only while its call is still the one stored there.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting.fragments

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
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_MEETING
import com.evsavik.apple.evsavik_mis.extension.SEARCH_PURPOSE
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.DateListItem
import com.evsavik.apple.evsavik_mis.model.EmptyItem
import com.evsavik.apple.evsavik_mis.model.MeetingListItem
import com.evsavik.apple.evsavik_mis.model.NullItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingList
import com.evsavik.apple.evsavik_mis.senses.event.SearchViewActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingInfoActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MyMeetingFragment : Fragment() {
    private val TAG = MyMeetingFragment::class.java.simpleName

    /**
     * Label of the most recent date header added. Each row's label is compared with it, so a
     * header is added only when the label changes.
     */
    private var displayDate  = ""
    /**
     * Used only by loadMore, and its dispatcher is what onPause cancels.
     */
    private val client: OkHttpClient = ServerApi.getEvsavikHttpClient()

    // 目前此使用者登入號。
    private val owner = "0"
    // 會議狀態 "running", "finish", "cancel"
    private val status = listOf("running", "finish", "cancel")
    /**
     * Indexed by spinner position, so position 1 selects "finish".
     */
    private var useStatus: String = status[0]

    // end row index
    private var endRowIndex = 20

    // item group
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>

    /**
     * True from loadMore until its page is applied, fails, or a full fetch clears it. While it is
     * true the scroll listener starts no further page.
     */
    var isLoading = false

    /**
     * Start of the last page requested. Each page moves both indexes by 20, so after one page the
     * range is 20 to 40, and after an empty page it returns to 0 to 20.
     */
    private var startRowIndex: Int = 0

    // The page request whose result may still be shown.
    private var pageCall: Call? = null


    /**
     * The adapter is created here because onViewCreated attaches it and registers its click
     * listener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        groupAdapter = GroupAdapter()
        return inflater.inflate(com.evsavik.apple.evsavik_mis.R.layout.fragment_my_meeting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = ArrayAdapter.createFromResource(requireContext(), com.evsavik.apple.evsavik_mis.R.array.meeting_state, com.evsavik.apple.evsavik_mis.R.layout.spinner_item)
        val spinner = requireView().findViewById<Spinner>(R.id.my_meeting_spinner)
        spinner.adapter = adapter
        adapter.setDropDownViewResource(com.evsavik.apple.evsavik_mis.R.layout.spiner_text_color)
        // A status change restarts paging at 0 to 20 and refetches, so rows from the old status
        // are replaced.
        requireView().findViewById<Spinner>(R.id.my_meeting_spinner).onItemSelectedListener = object:  AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                useStatus = status[position]
                startRowIndex = 0
                endRowIndex = 20
                fetchMyMeetingData()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Only meeting rows open the detail screen; date headers, the empty item and the loading
        // placeholder ignore taps.
        groupAdapter.setOnItemClickListener { item, _ ->
            if(item is MeetingListItem){
                val intent = Intent(requireActivity(), MeetingInfoActivity::class.java)
                intent.putExtra(MRB_ID, item.item.MRB_ID)
                startActivity(intent)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.my_meeting_recyclerview).adapter = groupAdapter
        initScrollListener()

        // Opens the search screen, with a purpose flag that marks it as a search of the user's own
        // meetings.
        requireView().findViewById<ImageButton>(R.id.my_meeting_finish_btn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(activity, SearchViewActivity::class.java)
                intent.putExtra(SEARCH_PURPOSE, SEARCH_MY_MEETING)
                startActivity(intent)
            }

        })
    }

    override fun onResume() {
        super.onResume()

        // Reloads from the first row up to endRowIndex each time the fragment resumes, for example
        // after returning from MeetingInfoActivity, so the rows loaded by paging stay.
        fetchMyMeetingData()
    }

    override fun onPause() {
        super.onPause()

        // Cancelling makes a pending loadMore call fail with an IOException. Its onFailure then
        // removes the placeholder and rolls the indexes back, as long as the call is still
        // pageCall.
        client.getClientDispatcher().cancelAll()
    }

    /**
     * Resets the range to the first page but does not fetch; the next fetchMyMeetingData uses it.
     */
    fun pageInit() {
        startRowIndex = 0
        endRowIndex = 20
    }

    /**
     * Here _index must be 0, 1 or 2, because it indexes the three-entry status list directly.
     */
    fun setIndex(_index: Int){

        requireView().findViewById<Spinner>(R.id.my_meeting_spinner).setSelection(_index)
        useStatus = status[_index]

        startRowIndex = 0
        endRowIndex = 20

        fetchMyMeetingData()
    }

    /**
     * StartRowIndex is always 0 here and only endRowIndex varies, so with endRowIndex at 60 every
     * row from 0 to 60 comes back in one response. The error callback is empty, so a failed
     * request leaves the list as it was.
     */
    fun fetchMyMeetingData() {
        val url = YAMANIAPI + "/api/Meeting/GetMeetingList?Owner=$owner&UseStatus=$useStatus&StartRowIndex=0&EndRowIndex=$endRowIndex&returnJSON=true"
        val request: Request = urlGetRequestBuilder(url)
        Log.d(TAG, "fetch my meeting data, owner = $owner, userStatus = $useStatus, startRowIndex=$startRowIndex, endRowIndex=$endRowIndex")

        _apiClass.get(url, { _dataStr ->
                    val gson = GsonBuilder().create()
                    // Only a body starting with '[' is parsed as a meeting array; any other body
                    // is shown as an empty list, an empty string too.
                    if (_dataStr.startsWith('[')) {
                        val moreMeetingList = gson.fromJson(_dataStr, Array<MeetingList>::class.java).toMutableList()
                        Log.d(TAG, "$moreMeetingList")
                        updateUI(moreMeetingList)
                    }
                    else{
                        updateUI(mutableListOf())
                    }
                }, {})
    }

    /**
     * Rows are expected in date order. If the labels run May, May, June, the list becomes header,
     * row, row, header, row.
     */
    private fun updateUI(meetingList: MutableList<MeetingList>) {
        activity?.runOnUiThread {
            // A full fetch replaces the list rather than appending to it, so a reload or a status
            // change never shows rows from the previous query. A pending page is dropped with it.
            groupAdapter.clear()
            pageCall = null
            isLoading = false

            when {
                meetingList.isEmpty() -> {
                    groupAdapter.add(EmptyItem())
                }
                else -> {
                    // Converts the "yyyy/MM/dd" start date into the shorter "y/M" label used for
                    // headers.
                    fun getDate(date: String): String {
                        val list_date: String = dateFormateTransfer(date, "yyyy/MM/dd", "y/M")
                        return list_date
                    }
                    displayDate = getDate(meetingList[0].startDate)
                    groupAdapter.add(DateListItem(displayDate))

                    for(item in meetingList) {
                        val cur_date: String = getDate(item.startDate)
                        if(cur_date != displayDate) {
                            displayDate = cur_date
                            groupAdapter.add(DateListItem(displayDate))
                        }
                        groupAdapter.add(MeetingListItem(item))
                    }
                }
            }
        }
    }

    private fun initScrollListener() {
        requireView().findViewById<RecyclerView>(R.id.my_meeting_recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // Runs on every scroll, so the early return keeps it cheap. It only reacts to vertical
            // downward movement while no page is loading.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val manager = requireView().findViewById<RecyclerView>(R.id.my_meeting_recyclerview)
                        .layoutManager as LinearLayoutManager

                if (isLoading || dx != 0 || dy <= 0)
                    return
                // Starts a page only when the very last adapter item is fully visible. That last
                // item is the end of the list, because the placeholder is added only after this
                // check.
                if (manager != null && manager.findLastCompletelyVisibleItemPosition() == groupAdapter.itemCount - 1) {
                    // The adapter change and the placeholder insertion are posted to run after the
                    // scroll callback instead of inside it.
                    requireView().findViewById<RecyclerView>(R.id.my_meeting_recyclerview).post(object : Runnable {
                        override fun run() {
                            groupAdapter.notifyDataSetChanged()
                            loadMore()
                        }
                    })
                }
            }
        })
    }

    /**
     * Flow: set isLoading, append a placeholder at the end, advance the range, then enqueue the
     * request. The result comes back on an OkHttp thread and is passed to deliverPage or handled
     * in onFailure on the UI thread.
     */
    internal fun loadMore() {
        isLoading = true
        groupAdapter.add(NullItem())
        startRowIndex += 20
        endRowIndex += 20

        val url = "https://meetings.example/api/Meeting/GetMeetingList?Owner=$owner&UseStatus=$useStatus&StartRowIndex=$startRowIndex&EndRowIndex=$endRowIndex&returnJSON=true"
        val request: Request = urlGetRequestBuilder(url)
        Log.d(TAG, "fetch more data, startRowIndex=$startRowIndex, endRowIndex=$endRowIndex")

        val pendingCall = client.newCall(request)
        // The call is stored so that later results can be matched against it. A full fetch clears
        // this field, so a page that arrives after a reload or a status change is discarded.
        pageCall = pendingCall
        pendingCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    // A stale failure does nothing, because updateUI has already cleared the list,
                    // including the placeholder, and reset isLoading.
                    if (call === pageCall) {
                        pageCall = null
                        // Removes the placeholder that loadMore appended, which is still the last
                        // item, and undoes the range advance so the same page can be requested
                        // again.
                        groupAdapter.removeGroup(groupAdapter.itemCount-1)
                        startRowIndex -= 20
                        endRowIndex -= 20
                        isLoading = false
                    }
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes an empty string, which fails the '[' check and is treated
                // as an empty page.
                val _dataStr: String = response.getResponseBodyString() ?: ""
                val gson = GsonBuilder().create()
                // Parsing happens on the OkHttp thread; only the finished list is handed to the UI
                // thread.
                if (_dataStr.startsWith('[')) {
                    try {
                        val moreMeetingList = gson.fromJson(_dataStr, Array<MeetingList>::class.java).toMutableList()
                        deliverPage(call, moreMeetingList)
                    }
                    catch(e: JsonParseException){
                        deliverPage(call, mutableListOf())
                    }
                }
                else{
                    deliverPage(call, mutableListOf())
                }
            }
        })
    }

    /**
     * Runs the pageCall comparison on the UI thread, where updateUI also changes pageCall, so the
     * check and the update cannot interleave.
     */
    private fun deliverPage(call: Call, moreMeetingList: MutableList<MeetingList>) {
        activity?.runOnUiThread {
            if (call === pageCall) {
                pageCall = null
                loadMoreToUI(moreMeetingList)
            }
        }
    }

    /**
     * This is called from the UI thread, so the nested runOnUiThread runs at once rather than
     * being queued.
     */
    private fun loadMoreToUI(moreMeetingList: MutableList<MeetingList>) {
        activity?.runOnUiThread {
            // The last item is the placeholder from loadMore, because the pageCall check
            // guarantees no full fetch has rebuilt the list since then.
            groupAdapter.removeGroup(groupAdapter.itemCount-1)

            when {
                // An empty page means the end of the data: the range is moved back so that a later
                // scroll asks for the same rows again, and a short toast is shown.
                moreMeetingList.isEmpty() -> {
                    startRowIndex -= 20
                    endRowIndex -= 20
                    Toast.makeText(activity, "已無資料", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    fun getDate(date: String): String {
                        val list_date: String = dateFormateTransfer(date, "yyyy/MM/dd", "y/M")
                        return list_date
                    }
                    // Each page starts with its own header even when its first label matches the
                    // last header already shown.
                    displayDate = getDate(moreMeetingList[0].startDate)
                    groupAdapter.add(DateListItem(displayDate))

                    for(item in moreMeetingList) {
                        val cur_date: String = getDate(item.startDate)
                        if(cur_date != displayDate) {
                            displayDate = cur_date
                            groupAdapter.add(DateListItem(displayDate))
                        }
                        groupAdapter.add(MeetingListItem(item))
                    }
                }
            }
            // Cleared here for a delivered page; a failed page request clears it in loadMore's
            // onFailure.
            isLoading = false
        }

    }
}
