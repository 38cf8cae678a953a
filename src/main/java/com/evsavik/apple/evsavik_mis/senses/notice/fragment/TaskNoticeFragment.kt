/*
 * Shows the user's job notifications in a swipeable list, opens a detail screen when one is
 * tapped, and deletes an entry from the server after the user confirms a swipe. fetchTaskNotice
 * loads the list and updateUI rebuilds two things on the UI thread: the adapter and the parallel
 * _noticeItem list. A swipe removes the row from both and remembers the item and its position. A
 * dialog then calls delete, which makes a server request, or undoDelete, which puts the row back.
 * The server's reply goes through backToMainThread, which either keeps the removal or restores the
 * row.
 */
package com.evsavik.apple.evsavik_mis.senses.notice.fragment

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.Brook._mainActivity
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.NoticeDialogFragment
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.EmptyTaskItem
import com.evsavik.apple.evsavik_mis.model.NoticeApprovalListItem
import com.evsavik.apple.evsavik_mis.model.NoticeListItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.NoticeList
import com.evsavik.apple.evsavik_mis.senses.main.NoticeFragment
import com.evsavik.apple.evsavik_mis.senses.project.ProjectManagerActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class TaskNoticeFragment : Fragment() {

    private val TAG = TaskNoticeFragment::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Set only through setParent; the same object is also held as the listener.
     */
    private var parent: Fragment? = null
    private var taskNoticeListener: TaskNoticeListener? = null
    /**
     * onResume reads this to decide whether to call noticeTrigger.
     */
    private var isFirstInit = true
    private lateinit var deleteIcon: Drawable
    /**
     * Red fill painted behind a row while it is being swiped.
     */
    private var swipeBackground = ColorDrawable(Color.parseColor("#FF0000"))
    /**
     * Slot the last swiped item came from; -1 means nothing has been removed, and undoDelete does
     * nothing in that case.
     */
    private var mRecentlyDeletedItemPosition: Int = -1
    /**
     * The last item removed by a swipe; delete reads its nd_ID with !!, so delete must only run
     * after a swipe has set this.
     */
    private var mRecentlyDeletedItem : NoticeList? = null

    /**
     * Casts the parent to TaskNoticeListener, so a parent that does not implement it throws
     * ClassCastException. Returns this so the call can be chained after construction.
     */
    fun setParent(parent: Fragment): TaskNoticeFragment {
        this.parent = parent
        taskNoticeListener = parent as TaskNoticeListener
        return this
    }

    /**
     * Mirrors the adapter row for row so swipe handlers can index it by adapter position. When the
     * list is empty, the adapter holds only the placeholder at position 0 while this list has no
     * indices, so that row can't be swiped away.
     */
    private var _noticeItem = mutableListOf<NoticeList>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new adapter is created each time the view is created, before onViewCreated attaches
        // it.
        groupAdapter = GroupAdapter()
        return inflater.inflate(R.layout.fragment_task_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.task_notice_recyclerview)
        recyclerView.adapter = groupAdapter
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.task_notice_swipe_refresh_layout)
        // Pull-to-refresh reloads this list and also asks the enclosing NoticeFragment to refresh
        // its unread count; the cast fails if the parent fragment is any other type.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                fetchTaskNotice()
                (parentFragment as NoticeFragment).fetchUnreadNotice()
            }

        })
        // Project notices ("Proj_Start", "Proj_Wait", "Proj_Finish") open ProjectManagerActivity
        // with refID as the project id. Every other notice, and every approval item, opens
        // WorkDetailMainActivity with refID as the job id. For example, a notice whose
        // notifyItem_Detail is "Proj_Wait" goes to the project screen. All paths use request code
        // 524.
        groupAdapter.setOnItemClickListener { item, view ->
            if (item is NoticeListItem) {
                if(item.item.notifyItem_Detail != "Proj_Start" && item.item.notifyItem_Detail != "Proj_Wait" && item.item.notifyItem_Detail != "Proj_Finish") {
                    val intent = Intent(activity!!, WorkDetailMainActivity::class.java)
                    intent.putExtra(JI_ID, item.item.refID);
                    intent.putExtra(PROGRESS, "0");
                    intent.putExtra(PROJECT_STATUS, "");
                    startActivityForResult(intent, 524)
                }else{
                    val intent = Intent(activity!!, ProjectManagerActivity::class.java)
                    intent.putExtra(PROJECT_ID, item.item.refID);
                    intent.putExtra(PROJECT_TITLE, item.item.proj_Name);
                    startActivityForResult(intent, 524)
                }
            }else if (item is NoticeApprovalListItem){
                val intent = Intent(activity!!, WorkDetailMainActivity::class.java)
                intent.putExtra(JI_ID, item.item.refID);
                intent.putExtra(PROGRESS, "0");
                intent.putExtra(PROJECT_STATUS, "");
                startActivityForResult(intent, 524)
            }
        }
        //Add swipe to delete
        deleteIcon =
            ContextCompat.getDrawable(activity!!, R.drawable.ic_delete_forever_black_24dp)!!


        // Drag directions are 0 and swipe is allowed both left and right, so rows can be swiped
        // but not reordered.
        val simpleCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder): Boolean
            {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // adapterPosition can be NO_POSITION (-1) while a layout is pending; the indices
                // check below rejects it.
                val position = viewHolder.adapterPosition
                // Rows whose nd_ID is "0" are never removed, and neither is the empty-state
                // placeholder.
                if(position in _noticeItem.indices && _noticeItem[position].nd_ID != "0"){
                    mRecentlyDeletedItemPosition = position
                    mRecentlyDeletedItem = _noticeItem.removeAt(position)
                    // Removing by the same index from the adapter keeps it aligned with
                    // _noticeItem.
                    groupAdapter.removeGroup(position)
                    groupAdapter.notifyDataSetChanged()
                    // The removal is only local until the dialog's confirm path calls delete.
                    showUndoSnackbar_1()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = viewHolder.itemView
                val itemPosition = viewHolder.adapterPosition
                // Uses the same guard as onSwiped, so no background or icon is drawn for rows that
                // can't be deleted.
                if(itemPosition !in _noticeItem.indices || _noticeItem[itemPosition].nd_ID == "0") return
                val itemHeight = itemView.height
                // Centres the icon vertically. The margin equals the vertical gap, so the icon
                // sits the same distance from the edge as from the top. For example, a 72px row
                // and a 24px icon give a margin of 24 and a top of itemView.top + 24.
                val deleteIconTop: Int = itemView.top + (itemHeight - deleteIcon.intrinsicHeight) / 2
                val deleteIconMargin: Int = (itemHeight - deleteIcon.intrinsicHeight) / 2

                // A positive dX means a swipe to the right, so the fill and the icon are anchored
                // to the left edge.
                if (dX > 0) {
                    swipeBackground.setBounds(itemView.left, itemView.top,
                        24 + dX.toInt(), itemView.bottom)
                    deleteIcon.setBounds(itemView.left + deleteIconMargin,
                        deleteIconTop, itemView.left + deleteIconMargin + deleteIcon.intrinsicWidth,
                        itemView.bottom - deleteIconMargin)
                } else {
                    // dX is negative here, so right + dX is where the fill starts; the fill widens
                    // as the row moves further left.
                    swipeBackground.setBounds(itemView.right + dX.toInt(), itemView.top,
                        itemView.right, itemView.bottom)
                    deleteIcon.setBounds(itemView.right - deleteIconMargin - deleteIcon.intrinsicWidth,
                        deleteIconTop, itemView.right - deleteIconMargin,
                        itemView.bottom - deleteIconMargin)
                }

                swipeBackground.draw(c)
                deleteIcon.draw(c)
                // Called after the background is drawn, so the translated row is painted on top of
                // it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

            }
        }
        ItemTouchHelper(simpleCallback).attachToRecyclerView(requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.task_notice_recyclerview))
    }

    /**
     * Shows a confirmation dialog on the main activity's fragment manager. Confirming sends the
     * delete request; the return callback puts the row back.
     */
    fun showUndoSnackbar_1() {
        var noticeDialogFragment = NoticeDialogFragment()
        noticeDialogFragment.show(_mainActivity.supportFragmentManager, "NoticeDialogFragment")
        noticeDialogFragment.comfirmCallback = {
            delete()
        }
        noticeDialogFragment.returnCallback = {
            this.undoDelete()
        }
    }

    /**
     * A Snackbar alternative: its cancel action restores the row, and a timeout or manual
     * dismissal triggers the server delete.
     */
    private fun showUndoSnackbar() {
        val view: View = requireView().findViewById(com.evsavik.apple.R.id.task_root_layout)
        val snackbar = Snackbar.make(view, R.string.delete, Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.cancel, object : View.OnClickListener{
            override fun onClick(v: View?) {
                undoDelete()
            }

        })
        snackbar.show()
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                super.onDismissed(snackbar, event)
                //See Snackbar.Callback docs for event details
                if (event == DISMISS_EVENT_MANUAL || event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                    delete()
                }
            }
        })
    }

    /**
     * Reinserts the item at its old index in both lists. It picks the row type from jobType the
     * same way updateUI does, so the two lists stay aligned.
     */
    private fun undoDelete() {
        if(mRecentlyDeletedItemPosition != -1){
            if(mRecentlyDeletedItem != null) {
                _noticeItem.add(mRecentlyDeletedItemPosition, mRecentlyDeletedItem!!)
                groupAdapter.add(mRecentlyDeletedItemPosition, if (mRecentlyDeletedItem!!.jobType == "Notify") NoticeListItem(mRecentlyDeletedItem!!, context!!) else NoticeApprovalListItem(mRecentlyDeletedItem!!, activity!!, taskNoticeListener!!, this))
            }
        }

    }

    /**
     * Posts a delete request for the last swiped item's nd_ID. The outcome is handled by
     * backToMainThread.
     */
    private fun delete() {
        // delete item from server
        val ND_ID = mRecentlyDeletedItem!!.nd_ID
        val url = "$YAMANIAPI/api/Notification/DeleteNotify?ND_ID=$ND_ID&returnJSON=true"
        println(url)
        val request = urlRequestBuilderForPost(url)
        // enqueue runs the call off the main thread, and its callbacks arrive on a background
        // thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                backToMainThread(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val msg = response.getResponseBodyString()
                // With a null body, neither a toast nor an undo happens, so the row stays removed
                // locally.
                if (msg != null) {
                    println(msg)
                    backToMainThread(msg)
                }
            }
        })
    }

    /**
     * Reloads the list every time the fragment comes to the foreground. noticeTrigger runs only
     * when isFirstInit is false.
     */
    override fun onResume() {
        super.onResume()
        if(!isFirstInit) {
            taskNoticeListener?.noticeTrigger()
            isFirstInit = false
        }
        fetchTaskNotice()
    }

    override fun onPause() {
        super.onPause()
        // When the fragment leaves the foreground, the extension's dispatcher cancels requests on
        // the shared client.
        client.getClientDispatcher().cancelAll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the parent reference once the fragment is destroyed.
        taskNoticeListener = null
    }

    fun fetchTaskNotice() {
        // Requests rows 1 through 50 only.
        val url = "${YAMANIAPI}/api/Notification/GetNotifyList_Job?StartRowIndex=1&EndRowIndex=50&returnJSON=true"
        Log.d(TAG, "fetch notice about task")
        // The second lambda, for failures, is empty, so a failed load leaves the current list
        // unchanged.
        _apiClass.get(url, { it ->
            val gson = GsonBuilder().create()
            // A body that does not start with '[' is treated as an empty list. An empty body is
            // treated the same way.
            if(it.startsWith('[')) {
                val list = gson.fromJson(it, Array<NoticeList>::class.java).toList()
                updateUI(list)
            }else{
                val list = emptyList<NoticeList>()
                updateUI(list)
            }
        }, {

        })
    }

    /**
     * Rebuilds the list on the UI thread. It returns early if the fragment is detached or its view
     * is gone, because the network callback can arrive after either.
     */
    private fun updateUI(notices: List<NoticeList>) {
        if(activity == null) return
        activity!!.runOnUiThread {
            try {
                val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.task_notice_swipe_refresh_layout) ?: return@runOnUiThread
                swipeRefreshLayout.isRefreshing = false
                // The adapter and _noticeItem are both cleared before they are refilled, so they
                // line up by position after a refresh.
                groupAdapter.clear()
                _noticeItem.clear()
                // The placeholder row has no matching entry in _noticeItem.
                if(notices.isNullOrEmpty()) {
                    groupAdapter.add(EmptyTaskItem(activity?.resources?.getString(R.string.no_data_for_notice) ?: ""))
                }else{
                    notices.forEach {
                        _noticeItem.add(it)
                        // Notices whose jobType is "Notify" get the plain row; every other type
                        // gets the approval row, which needs the listener and this fragment.
                        when (it.jobType) {
                            "Notify" -> {
                                groupAdapter.add(NoticeListItem(it, context!!))
                            }
                            else -> {
                                groupAdapter.add(NoticeApprovalListItem(it, activity!!, taskNoticeListener!!, this))
                            }
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                // On IllegalStateException the list keeps whatever rows were added before the
                // throw.
                e.printStackTrace()
            }
        }
    }

    private fun backToMainThread(msg: String) {
        // go back to main thread, because listener won't run on main thread.
        activity?.runOnUiThread {
            // A body of 4 characters or fewer counts as success. For example, "true" shows the
            // success toast, while a longer body, including the exception text sent from
            // onFailure, restores the row and shows that text.
            if(msg.length <= 4) Toast.makeText(activity, "Delete Successed", Toast.LENGTH_SHORT).show()
            else {
                undoDelete()
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }

        }
    }
    /**
     * Implemented by the fragment passed to setParent. noticeTrigger is called from onResume, and
     * the listener is also handed to each approval row.
     */
    interface TaskNoticeListener {
        fun noticeTrigger()
    }
}
