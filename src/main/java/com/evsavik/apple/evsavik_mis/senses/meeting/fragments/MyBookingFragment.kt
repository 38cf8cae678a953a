/*
 * Shows the user's meeting bookings in a RecyclerView, filtered by a status picked in a spinner,
 * grouped under month headers and paged 20 rows at a time. fetchMyBookingData rebuilds the whole
 * list from row 0 up to endRowIndex. Scrolling to the bottom calls loadMore, which appends a
 * loading row, requests the next 20 rows and appends them through loadMoreIfCurrent and
 * loadMoreToUI. Both paths share startRowIndex, endRowIndex, isLoading, displayDate and
 * loadGeneration, and apply their results on the UI thread.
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

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.SEARCH_MY_BOOKING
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
import okhttp3.Response

class MyBookingFragment: Fragment() {

    private val TAG = MyBookingFragment::class.java.simpleName
    /**
     * HTTP client for the page requests of loadMore; onPause cancels the outstanding calls on its
     * dispatcher.
     */
    private val client: OkHttpClient = ServerApi.getEvsavikHttpClient()

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Month key of the latest header added; updateUI and loadMoreToUI compare each row's month
     * with it to decide whether a new header row is needed.
     */
    private var displayDate: String = ""
    /**
     * True while a page request from loadMore is pending; the scroll listener checks it so only
     * one page is requested at a time.
     */
    private var isLoading: Boolean = false
    /**
     * Bumped by every full fetch; loadMore captures it, and the page's result or failure is
     * applied only if the value has not changed since.
     */
    private var loadGeneration = 0
    private val owner: String = "1"
    /**
     * Indexed by spinner position in onItemSelected and setIndex, so its order must match the
     * entries of R.array.meeting_state; index 0 is the initial filter.
     */
    private val status = listOf("running", "finish", "cancel")
    private var useStatus = status[0]
    /**
     * Row window of the latest page requested. It moves by 20 per page, for example 0..20, then
     * 20..40, then 40..60, and steps back by 20 when a page fails or comes back empty.
     */
    private var startRowIndex = 0
    private var endRowIndex = 20


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Created before the layout is inflated so onViewCreated can attach listeners to it and
        // set it on the RecyclerView.
        groupAdapter = GroupAdapter()

        return inflater.inflate(R.layout.fragment_my_booking,container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //setting up Spinner
        val adapter = ArrayAdapter.createFromResource(context!!, R.array.meeting_state, R.layout.spinner_item)
        this.view!!.findViewById<Spinner>(com.evsavik.apple.R.id.my_booking_spinner).adapter = adapter
        adapter.setDropDownViewResource(R.layout.spiner_text_color)
        this.view!!.findViewById<Spinner>(com.evsavik.apple.R.id.my_booking_spinner).onItemSelectedListener = object:
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A new status starts paging over from the first 20 rows and rebuilds the list.
                useStatus = status[position]
                //initialization before fetchData
                startRowIndex = 0
                endRowIndex = 20
                fetchMyBookingData()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // Only meeting rows open details; header, empty and loading rows do nothing when clicked.
        groupAdapter.setOnItemClickListener { item, _ ->
            val intent = Intent(activity!!,MeetingInfoActivity::class.java)
            when(item){
                is MeetingListItem-> {
                    val meeting = item
                    // MeetingInfoActivity receives the booking's MRB_ID under the MRB_ID key.
                    intent.putExtra(MRB_ID, meeting.item.MRB_ID)
                    startActivity(intent)
                }
            }
        }
        //sets the adapter to the recycler view
        this.view!!.findViewById<RecyclerView>(com.evsavik.apple.R.id.my_booking_recyclerview).adapter = groupAdapter

        //setting up scroll listener:
        initScrollListener()
        //setting up the button that opens the search screen

        this.view!!.findViewById<ImageButton>(com.evsavik.apple.R.id.my_booking_finish_btn).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@MyBookingFragment.activity, SearchViewActivity::class.java)
                intent.putExtra(SEARCH_PURPOSE, SEARCH_MY_BOOKING)
                startActivity(intent)

            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Reloads from the first row up to endRowIndex, which is not reset here, so returning
        // keeps the rows loaded by paging.
        fetchMyBookingData()
    }

    override fun onPause() {
        super.onPause()
        // A cancelled loadMore call ends in onFailure, which undoes that page only if no full
        // fetch has run since.
        getClientDispatcher(client).cancelAll()
    }

    /**
     * Resets the paging window to the first page without fetching; the next fetchMyBookingData
     * then requests rows 0 to 20.
     */
    fun pageInit(){
        startRowIndex = 0
        endRowIndex = 20
    }
    fun setIndex(index:Int){

        // Moves the spinner to match, then applies the status and reloads the first page; index
        // must be a valid position in status.
        view!!.findViewById<Spinner>(com.evsavik.apple.R.id.my_booking_spinner).setSelection(index)
        useStatus = status[index]
        startRowIndex = 0
        endRowIndex = 20
        fetchMyBookingData()
    }
    /**
     * Replaces the whole list with the rows from the first up to endRowIndex.
     */
    fun fetchMyBookingData(){
        // A new list replaces any page still loading, so that page's result is dropped.
        loadGeneration++
        isLoading = false
        // StartRowIndex is fixed at 0, so the response covers every page loaded so far. After two
        // loadMore calls, endRowIndex is 60 and rows 0 to 60 are requested.
        val api = "$YAMANIAPI/api/Meeting/GetMeetingList?Owner=$owner&UseStatus=$useStatus&StartRowIndex=0&EndRowIndex=$endRowIndex&returnJSON=true"

        val request = urlGetRequestBuilder(api)
        Log.d(TAG, "fetch my meeting data, owner = $owner, userStatus = $useStatus, startRowIndex=$startRowIndex, endRowIndex=$endRowIndex")

        _apiClass.get(api, { _dataStr ->

            val gson = GsonBuilder().create()
            var meetingList: MutableList<MeetingList> = mutableListOf()
            
            // Only a JSON array is parsed. Any other body, or one Gson cannot parse, is shown as
            // an empty list, and so is "[]", which yields a single EmptyItem row.
            if(_dataStr.startsWith('[')){
                try {
                    val _meetingList = gson.fromJson(_dataStr, Array<MeetingList>::class.java)
                    if (_meetingList != null) {
                        meetingList = _meetingList.toMutableList()
                    }
                    updateUI(meetingList)
                }
                catch (e: JsonParseException){
                    updateUI(meetingList)
                }
            }
            else{
                updateUI(meetingList)
            }
        }, {})

    }
    /**
     * Clears the adapter and rebuilds it on the UI thread; nothing happens when the fragment is
     * not attached to an activity.
     */
    private  fun updateUI(meetingList: List<MeetingList>){

        activity?.runOnUiThread {
            groupAdapter.clear()

            if (meetingList.isEmpty()) {
                groupAdapter.add(EmptyItem())
            } else {

                // A header comes before the first row and before each row whose month key differs
                // from the row above it. Months A, A, B give header A, two meetings, header B, one
                // meeting, while A, B, A give three headers.
                displayDate =
                    dateFormateTransfer(meetingList[0].startDate, "yyyy/MM/dd", "y/M")
                groupAdapter.add(DateListItem(displayDate))

                for (meeting in meetingList) {
                    val formateDate = dateFormateTransfer(meeting.startDate, "yyyy/MM/dd", "y/M")
                    if (formateDate == displayDate) {
                        groupAdapter.add(MeetingListItem(meeting))

                    } else {
                        displayDate = formateDate
                        groupAdapter.add(DateListItem(formateDate))
                        groupAdapter.add(MeetingListItem(meeting))

                    }
                }
            }
        }
    }
    private fun initScrollListener(){
        view!!.findViewById<RecyclerView>(com.evsavik.apple.R.id.my_booking_recyclerview).addOnScrollListener(object:
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = view!!.findViewById<RecyclerView>(com.evsavik.apple.R.id.my_booking_recyclerview).layoutManager as LinearLayoutManager
                //load the next page once the last item is fully visible while scrolling down
                if(!isLoading && dx==0 && dy > 0){

                    if( layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == groupAdapter.itemCount - 1){
                        (view!!.findViewById<RecyclerView>(com.evsavik.apple.R.id.my_booking_recyclerview)).post{
                            groupAdapter.notifyDataSetChanged()
                            loadMore()
                        }
                    }

                }


            }
        })
    }
    /**
     * isLoading stays true until loadMoreToUI runs, blocking repeated triggers while this page
     * loads. If the request fails, onFailure resets it.
     */
    fun loadMore(){
        isLoading = true
        val generation = loadGeneration
        //add null data to show the loading progressBar
        groupAdapter.add(NullItem())
        // Advances the window by one page, for example to 20..40 after the first page; the
        // rollbacks in onFailure and loadMoreToUI undo exactly this step.
        startRowIndex += 20
        endRowIndex += 20


        var api = "https://portal.example/api/Meeting/GetMeetingList?Owner=$owner&UseStatus=$useStatus&StartRowIndex=$startRowIndex&EndRowIndex=$endRowIndex&returnJSON=true"
        val request = urlGetRequestBuilder(api)
        Log.d(TAG, "fetch more data, startRowIndex=$startRowIndex, endRowIndex=$endRowIndex")

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    // If a full fetch ran in the meantime, the list was rebuilt and the window
                    // belongs to the new fetch, so nothing is undone.
                    if (generation == loadGeneration) {
                        // Each added item is its own group, so the last row index also addresses
                        // the last group, which is the loading row.
                        groupAdapter.removeGroup(groupAdapter.itemCount-1)
                        startRowIndex -= 20
                        endRowIndex -= 20
                        isLoading = false
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                var meetingList: MutableList<MeetingList> = mutableListOf()
                val dataStr = getResponseBodyString(response)
                val gson:Gson = GsonBuilder().create()

                // Parsed the same way as in fetchMyBookingData: anything but a parseable JSON
                // array becomes an empty page.
                if(dataStr!!.startsWith('[')){
                    try {
                        val _meetingList = gson.fromJson(dataStr, Array<MeetingList>::class.java)
                        if (_meetingList != null) {
                            meetingList = _meetingList.toMutableList()
                        }
                        loadMoreIfCurrent(generation, meetingList)
                    }
                    catch (e: JsonParseException){
                        loadMoreIfCurrent(generation, meetingList)
                    }
                }
                else{
                    loadMoreIfCurrent(generation, meetingList)
                }
            }
        })

    }

    private fun loadMoreIfCurrent(generation: Int, moreMeetingList: List<MeetingList>){
        activity?.runOnUiThread {
            // Appends only when no full fetch has started since loadMore captured the generation.
            if (generation == loadGeneration) loadMoreToUI(moreMeetingList)
        }
    }

    private fun loadMoreToUI(moreMeetingList: List<MeetingList>){
        activity?.runOnUiThread {
            //remove the null data
            groupAdapter.removeGroup(groupAdapter.itemCount-1)
            // An empty page steps the window back, so the next scroll requests the same rows
            // again, and a toast is shown instead of new rows.
            if(moreMeetingList.isEmpty()){
                startRowIndex -= 20
                endRowIndex -= 20
                Toast.makeText(activity, "已無資料", Toast.LENGTH_SHORT).show()
            }
            else{
                // Each appended page starts with its own header, even when its first month matches
                // the last header already shown; later rows follow the same month-change rule as
                // updateUI.
                displayDate =
                    dateFormateTransfer(moreMeetingList[0].startDate, "yyyy/MM/dd", "y/M")
                groupAdapter.add(DateListItem(displayDate))
                for(meeting in moreMeetingList){
                    val formateDate = dateFormateTransfer(meeting.startDate, "yyyy/MM/dd", "y/M")
                    if(formateDate == displayDate){
                        groupAdapter.add(MeetingListItem(meeting))
                    }
                    else{
                        displayDate = formateDate
                        groupAdapter.add(DateListItem(formateDate))
                        groupAdapter.add(MeetingListItem(meeting))
                    }
                }

            }

            // Cleared only after the page is applied, so the scroll listener can then request the
            // next page.
            isLoading = false
        }
    }

}
