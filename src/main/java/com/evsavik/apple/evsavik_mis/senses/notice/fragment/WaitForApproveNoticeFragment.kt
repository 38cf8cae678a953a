/*
 * Shows the notices waiting for approval as a paged Groupie list, fetching JSON pages from the
 * form API by row index range. A swipe refresh resets the range to rows 1–20 and replaces the
 * whole list. Scrolling to the last fully visible row adds a placeholder, requests the next 20
 * rows, then removes the placeholder and appends the results. Window touches are blocked from the
 * start of each request until the response or timeout handler clears the flag on the UI thread.
 * setParent must be given a fragment that implements WaitApprovalNoticeListener before any items
 * are built.
 */
package com.evsavik.apple.evsavik_mis.senses.notice.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.APPROVAL_CONTENT
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.EmptyTaskItem
import com.evsavik.apple.evsavik_mis.model.NoticeApprovalItem
import com.evsavik.apple.evsavik_mis.model.NullItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.WaitForApprovalNotice
import com.evsavik.apple.evsavik_mis.senses.main.NoticeFragment
import com.evsavik.apple.evsavik_mis.senses.web.WebViewForApprovalActivity

class WaitForApproveNoticeFragment : Fragment() {

    private val TAG = WaitForApproveNoticeFragment::class.java.simpleName

    /**
     * Kept along with the listener cast below; a parent that does not implement
     * WaitApprovalNoticeListener makes setParent throw ClassCastException.
     */
    private var parent: Fragment? = null

    /**
     * Handed to every NoticeApprovalItem with !!, so it must be set before any page is shown.
     */
    private var waitApprovalNoticeListener: WaitApprovalNoticeListener? = null

    // 是否在可見區域內
    private var isViewVisible: Boolean = false

    /**
     * Only used in onPause, where its dispatcher is cancelled.
     */
    private val client = ServerApi.evsavikHttpClient

    // Groupie
    internal lateinit var groupAdapter: GroupAdapter<ViewHolder>

    // load more
    private var startRowIndex: Int = 1
    /**
     * The two indices move together in steps of 20, so the window goes 1–20, then 21–40, then
     * 41–60, and so on.
     */
    private var endRowIndex: Int = 20
    /**
     * Set before a page request starts and cleared only in loadMoreToUI or on refresh, so a second
     * scroll event cannot start another load meanwhile.
     */
    internal var isLoading: Boolean = false

    /**
     * Returns this so the call can be chained where the fragment is created.
     */
    fun setParent(parent: Fragment): WaitForApproveNoticeFragment {
        this.parent = parent
        waitApprovalNoticeListener = parent as WaitApprovalNoticeListener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Built here rather than in onViewCreated because onViewCreated attaches it to the
        // RecyclerView and the listeners are set up on it.
        groupAdapter = GroupAdapter()
        return inflater.inflate(R.layout.fragment_wait_for_approve_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.wait_for_approve_recyclerview)
        recyclerView.adapter = groupAdapter

        requireView().findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.wait_for_approve_swipe_refresh_layout)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        // Refresh resets paging to the first window and clears isLoading, so a
                        // later scroll can load the second page again.
                        startRowIndex = 1
                        endRowIndex = 20
                        isLoading = false
                        fetchWaitForApproveNotice()
                        (parentFragment as NoticeFragment).fetchUnreadNotice()
                    }
                })

        initScrollListener()

        setupSetOnItemListener()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // The dispatcher comes from the shared client, so the cancel covers every call on that
        // client, not just this fragment's.
        client.getClientDispatcher().cancelAll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the reference to the parent listener when the fragment is destroyed.
        waitApprovalNoticeListener = null
    }

    /**
     * Loads the page for the current indices and replaces the list with it; after a refresh this
     * asks for StartRowIndex=1&EndRowIndex=20.
     */
    fun fetchWaitForApproveNotice() {
        val url = "$YAMANIAPI/api/Form/GetFormUnSignData?" +
                "StartRowIndex=$startRowIndex" +
                "&EndRowIndex=$endRowIndex" +
                "&returnJSON=true"

        urlGetRequestBuilder(url)
        Log.d(TAG, "fetch approve about task")

        // Touches are blocked until a response is applied. updateUI and loadMoreToUI clear the
        // flag, and a failed request clears it too.
        setWindowFreeze()

        // The "||Enter||" markers become newlines before parsing. Only a body starting with '[' is
        // parsed, as an array of notices. Any other body shows the empty state, and a parse error
        // shows a toast as well. A timeout only stops the spinner and restores touch, leaving the
        // list as it was.
        _apiClass.get(
                _url = url,
                _callback = { _dataStr ->
                    println(_dataStr)
                    val _dataStr = _dataStr.replace("||Enter||", "\n")
                    val gson = GsonBuilder().create()

                    if (_dataStr.isNotEmpty() && _dataStr[0] == '[') {
                        try {
                            val notices = gson.fromJson(_dataStr, Array<WaitForApprovalNotice>::class.java).toList()
                            updateUI(notices)

                        } catch (e: Exception){
                            showMessage()
                            updateUI(listOf())
                        }
                    } else {
                        updateUI(listOf())
                    }
                }, _timeout = { unFreeze() }
        )
    }

    /**
     * Posted to the UI thread because the request callback may arrive on another thread.
     */
    private fun showMessage(){
        requireActivity().runOnUiThread {
            val message = requireContext().resources.getString(R.string.approval_error_message)
            Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs only while an activity is attached. It clears the adapter before adding rows, so each
     * call replaces the list instead of adding to it. An empty list shows one EmptyTaskItem, and
     * its text falls back to "" if the resources cannot be reached.
     */
    private fun updateUI(notices: List<WaitForApprovalNotice>) {
        activity?.runOnUiThread {
            requireView().findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.wait_for_approve_swipe_refresh_layout)
                    .isRefreshing = false
            setWindowUnFreeze()
            groupAdapter.clear()

            if (notices.isEmpty()) {
                val message = activity?.resources?.getString(R.string.no_data_for_approve) ?: ""
                groupAdapter.add(EmptyTaskItem(message))
            } else {
                for (notice in notices) {
                    groupAdapter.add(
                            NoticeApprovalItem(
                                    notice,
                                    requireActivity(),
                                    waitApprovalNoticeListener!!,
                                    this
                            )
                    )
                }
            }
        }
    }


    /**
     * Only NoticeApprovalItem rows respond. The notice's URL goes as the APPROVAL_CONTENT extra to
     * the approval web view, and a missing activity is only printed.
     */
    private fun setupSetOnItemListener(){
        groupAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(item: Item<ViewHolder>, view: View) {
                if (item is NoticeApprovalItem) {
                    val content = item.item.URL
                    try {
                        val intent = Intent(activity, WebViewForApprovalActivity::class.java)
                        intent.putExtra(APPROVAL_CONTENT, content)
                        activity?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
    // init scroll listener, should be called when view is create.
    private fun initScrollListener() {
        requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.wait_for_approve_recyclerview).addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                    }

                    // Loads more only for a purely downward scroll (dx 0, dy above 0), and only
                    // when no load is running. The last fully visible position must also equal the
                    // last adapter index; for example, with 20 rows that is position 19.
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val layoutManager = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.wait_for_approve_recyclerview).layoutManager as LinearLayoutManager
                        if (!isLoading) {
                            if (dx == 0 && dy > 0) {
                                if (layoutManager.findLastCompletelyVisibleItemPosition() == groupAdapter.itemCount - 1) {
                                    // The adapter change is posted so it runs after the current
                                    // scroll callback instead of inside it.
                                    requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.wait_for_approve_recyclerview).post {
                                        groupAdapter.notifyDataSetChanged()
                                        loadMore()
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Appends the next page. isLoading is set before the NullItem placeholder is added, so further
     * scroll events are ignored until loadMoreToUI runs.
     */
    internal fun loadMore() {
        // display loading...
        isLoading = true
        groupAdapter.add(NullItem())

        // Advances the window by one page of 20, so 1–20 becomes 21–40.
        startRowIndex += 20
        endRowIndex += 20

        val url = "$YAMANIAPI/api/Form/GetFormUnSignData?" +
                "StartRowIndex=$startRowIndex" +
                "&EndRowIndex=$endRowIndex" +
                "&returnJSON=true"

        urlGetRequestBuilder(url)
        Log.d(TAG, "fetch approve about task")
        // Touch is blocked here and restored in loadMoreToUI on every outcome, including a
        // timeout.
        setWindowFreeze()

        // Every outcome calls loadMoreToUI: success, a parse error, a body that is not an array,
        // and a timeout (with an empty list). This keeps the placeholder removal and the isLoading
        // reset on all of them.
        _apiClass.get(
                _url = url,
                _callback = { _dataStr ->
                    println(_dataStr)
                    val _dataStr = _dataStr.replace("||Enter||", "\n")
                    val gson = GsonBuilder().create()

                    if (_dataStr.isNotEmpty() && _dataStr[0] == '[') {
                        try {
                            val notices = gson.fromJson(_dataStr, Array<WaitForApprovalNotice>::class.java).toList()
                            loadMoreToUI(notices)
                        } catch (e: Exception) {
                            Log.e(TAG, _dataStr)
                            loadMoreToUI(listOf())
                        }
                    }else{
                        loadMoreToUI(listOf())
                    }
                }, _timeout = { loadMoreToUI(listOf()) }
        )
    }

    private fun loadMoreToUI(notices: List<WaitForApprovalNotice>) {
        activity?.runOnUiThread {
            setWindowUnFreeze()
            // Removes the last group, taken to be the NullItem that loadMore added just before
            // this request.
            groupAdapter.removeGroup(groupAdapter.itemCount - 1)

            if (notices.isEmpty()) {
                // An empty page rolls the window back by 20, for example 21–40 back to 1–20, so
                // the next scroll asks for the same range again.
                startRowIndex-=20
                endRowIndex-=20
                Toast.makeText(activity, "已無資料", Toast.LENGTH_SHORT).show()
            } else {
                for (notice in notices) {
                    groupAdapter.add(
                            NoticeApprovalItem(
                                    notice,
                                    requireActivity(),
                                    waitApprovalNoticeListener!!,
                                    this
                            )
                    )
                }
            }

            // isLoading is cleared here, after the UI update. A failed request also ends here,
            // with an empty page.
            isLoading = false
        }
    }


    /**
     * Blocks touches by setting FLAG_NOT_TOUCHABLE on the hosting activity's window; it does
     * nothing when no activity is attached.
     */
    private fun setWindowFreeze() {
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun setWindowUnFreeze() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }


    /**
     * Timeout path for the first-page fetch: it stops the refresh spinner and restores touch
     * without changing the list.
     */
    private fun unFreeze(){
        activity?.runOnUiThread {
            requireView().findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.wait_for_approve_swipe_refresh_layout)
                    .isRefreshing = false
            setWindowUnFreeze()
        }
    }




    /**
     * Implemented by the fragment passed to setParent and handed to each NoticeApprovalItem.
     */
    interface WaitApprovalNoticeListener {
        fun approvalNoticeTrigger()

    }
}
