/*
 * Shows the meeting notices in a pull-to-refresh list, opens a notice's detail screen on tap, and
 * removes a row on swipe after the user confirms. fetchMeetingNotice loads the list, and updateUI
 * rebuilds groupAdapter and _noticeMeetingItem together on the UI thread so their indexes match. A
 * swipe takes the row out of both and keeps it in mRecentlyDeletedItem and
 * mRecentlyDeletedItemPosition. It then opens a NoticeDialogFragment: confirming calls delete(),
 * which posts to the server, and going back calls undoDelete(). A network failure or a server
 * reply longer than four characters puts the row back.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook._mainActivity
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.NoticeDialogFragment
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.EmptyTaskItem
import com.evsavik.apple.evsavik_mis.model.NoticeMeetingItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingNotice
import com.evsavik.apple.evsavik_mis.senses.meeting.MeetingInfoActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class MeetingNoticeFragment : Fragment() {
    private val TAG = MeetingNoticeFragment::class.java.simpleName
    private val client: OkHttpClient = ServerApi.evsavikHttpClient

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Red fill drawn behind a row while it is swiped; onChildDraw sets its bounds again on every
     * frame.
     */
    private var swipeBackground = ColorDrawable(Color.parseColor("#FF0000"))
    private lateinit var deleteIcon: Drawable
    /**
     * -1 means no removal is waiting; undoDelete checks this before restoring.
     */
    private var mRecentlyDeletedItemPosition = -1
    /**
     * Holds the removed notice from the swipe until the dialog is answered; both delete and
     * undoDelete reset it to null.
     */
    private var mRecentlyDeletedItem: MeetingNotice? = null

    /**
     * Matches the NoticeMeetingItem rows in groupAdapter index for index, so an adapter position
     * can index it. When the list is empty, the adapter holds one EmptyTaskItem that is not in
     * this list.
     */
    private var _noticeMeetingItem = mutableListOf<MeetingNotice>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The adapter is created here so that onViewCreated can attach it to the RecyclerView.
        groupAdapter = GroupAdapter()
        return inflater.inflate(R.layout.fragment_meeting_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mRecyclerView = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.meeting_notice_recyclerview)
        mRecyclerView.adapter = groupAdapter

        // Pull-to-refresh reloads the list; updateUI or the error callback of fetchMeetingNotice
        // stops the spinner.
        requireView().findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.meeting_notice_swipe_refresh_layout).setOnRefreshListener { fetchMeetingNotice() }

        // Set On Click Event
        groupAdapter.setOnItemClickListener{ item: Item<ViewHolder>, _: View ->

            if (item is NoticeMeetingItem) {
                // Only notice rows open the detail screen, so tapping the empty cell does nothing.
                // The notice's refID is passed under the MRB_ID key.
                val manageTaskIntent = Intent(activity!!, MeetingInfoActivity::class.java)
                manageTaskIntent.putExtra(MRB_ID, item.item.refID)
                startActivity(manageTaskIntent)
            }
        }

        deleteIcon = ContextCompat.getDrawable(activity!!, R.drawable.ic_delete_forever_black_24dp)!!

        // 0 turns off dragging; rows can be swiped left or right.
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Returning false keeps rows from being reordered.
                return false;
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, position: Int) {

                // The callback's second argument carries the swipe direction, so the row index
                // comes from the holder instead.
                val position = viewHolder.adapterPosition
                // A swipe on the empty cell, or on a holder with no position (-1), is out of
                // range. Refreshing the adapter redraws the row in its place without removing
                // anything.
                if (position !in _noticeMeetingItem.indices) {
                    groupAdapter.notifyDataSetChanged()
                    return
                }
                mRecentlyDeletedItemPosition = position
                // Removing from the list and the adapter at the same index keeps the two aligned.
                mRecentlyDeletedItem = _noticeMeetingItem.removeAt(position)

                groupAdapter.removeGroup(position)
                groupAdapter.notifyDataSetChanged()

                // Nothing goes to the server yet; the removal is only sent when the dialog is
                // confirmed.
                showUndoSnackbar_1()
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {

                val itemView: View = viewHolder.itemView
                // Centers the icon vertically, and the same margin is used from the side edge. For
                // example, a 120 px row and a 24 px icon give a margin of 48.
                val iconMarginVertical = (itemView.height - deleteIcon.intrinsicHeight) / 2

                // For a right swipe (dX > 0), the fill runs from the left edge to dX + 24. For a
                // left swipe, it runs from right + dX to the right edge.
                if (dX > 0) {
                    swipeBackground.setBounds(
                        itemView.left,
                        itemView.top,
                        dX.toInt() + 24,
                        itemView.bottom
                    )
                    deleteIcon.setBounds(
                        itemView.left + iconMarginVertical,
                        itemView.top + iconMarginVertical,
                        itemView.left + iconMarginVertical + deleteIcon.intrinsicWidth,
                        itemView.bottom - iconMarginVertical
                    )
                } else {
                    swipeBackground.setBounds(
                        itemView.right + dX.toInt(),
                        itemView.top,
                        itemView.right,
                        itemView.bottom
                    )
                    deleteIcon.setBounds(
                        itemView.right - iconMarginVertical - deleteIcon.intrinsicWidth,
                        itemView.top + iconMarginVertical,
                        itemView.right - iconMarginVertical,
                        itemView.bottom - iconMarginVertical
                    )
                }

                // The fill and icon are drawn before super, so the row, moved by dX, is drawn on
                // top of them.
                swipeBackground.draw(c)
                deleteIcon.draw(c)
                super.onChildDraw(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
            }
        }

        ItemTouchHelper(itemTouchHelperCallback).apply {
            attachToRecyclerView(requireView().findViewById(com.evsavik.apple.R.id.meeting_notice_recyclerview))
        }
    }


    /**
     * Opens the confirm dialog through _mainActivity's fragment manager. Confirming commits the
     * removal through delete(), and going back restores the row through undoDelete().
     */
    fun showUndoSnackbar_1(){

        var nd_Dialog = NoticeDialogFragment()
        var manager = _mainActivity.supportFragmentManager
        nd_Dialog.show(manager, "NoticeDialogFragment")
        nd_Dialog.comfirmCallback = { delete() }
        nd_Dialog.returnCallback = { undoDelete() }

    }

    /**
     * Snackbar form of the undo prompt. Cancel restores the row, while a timeout or being replaced
     * by another snackbar commits the removal; other kinds of dismissal do neither.
     */
    private fun showUndoSnackbar(){
        val snackbar = Snackbar.make(requireView().findViewById<ConstraintLayout>(com.evsavik.apple.R.id.meet_root_layout), R.string.delete, Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.cancel) { undoDelete() }
        snackbar.show()

        snackbar.addCallback( object : BaseTransientBottomBar.BaseCallback<Snackbar>() {

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)

                if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                    delete()
                }
            }
        })
    }

    private fun undoDelete(){
        // Returns without changes when no removal is waiting.
        if (mRecentlyDeletedItemPosition == -1 || mRecentlyDeletedItem == null){
            return
        }
        restoreDeleted(mRecentlyDeletedItemPosition, mRecentlyDeletedItem!!)
        mRecentlyDeletedItemPosition = -1
        mRecentlyDeletedItem = null
    }

    private fun restoreDeleted(position: Int, item: MeetingNotice) {
        // Does nothing if the fragment has no context.
        val ctx = context ?: return
        // Clamps the index to the list size. If the list now has 2 entries and the saved position
        // is 5, the notice is added at index 2.
        val index = position.coerceAtMost(_noticeMeetingItem.size)
        _noticeMeetingItem.add(index, item)
        groupAdapter.add(index, NoticeMeetingItem(item, ctx))
    }

    private fun delete(){

        // Needs a waiting removal. The values are copied into locals before the fields are reset,
        // so the network callbacks can still restore the row.
        val deletedItem = mRecentlyDeletedItem!!
        val deletedPosition = mRecentlyDeletedItemPosition
        mRecentlyDeletedItemPosition = -1
        mRecentlyDeletedItem = null
        val ND_ID = deletedItem.nd_ID

        // The notice is chosen by its nd_ID in the query string of a POST request.
        val urlStr = "$YAMANIAPI/api/Notification/DeleteNotify?ND_ID=$ND_ID&returnJSON=true"
        println(urlStr)

        val request: Request = urlRequestBuilderForPost(urlStr)

        client.newCall(request).enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // A network failure puts the row back at its old position on the UI thread.
                activity?.runOnUiThread { restoreDeleted(deletedPosition, deletedItem) }
            }

            override fun onResponse(call: Call, response: Response) {

                val body = getResponseBodyString(response)
                if (body != null) {
                    println(body)
                    // Any reply longer than four characters counts as a failure: the row is
                    // restored and the text is then shown. If the body is null, nothing happens
                    // and the row stays removed.
                    if (body.length > 4) {
                        activity?.runOnUiThread { restoreDeleted(deletedPosition, deletedItem) }
                    }
                    backToMainThread(body!!)
                }
            }

        })

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Cancels this client's calls when the fragment pauses. In OkHttp, a cancelled enqueued
        // call reports onFailure, so a delete still in flight ends with the row put back.
        client.getClientDispatcher().cancelAll()
    }

    fun fetchMeetingNotice() {
        // Asks for rows 1 through 50 only.
        val urlStr = "$YAMANIAPI/api/Notification/GetNotifyList_Meeting?StartRowIndex=1&EndRowIndex=50&returnJSON=true"
        Log.d(TAG, "fetch notice about meeting")

        // The first lambda gets the reply text when the call succeeds; the second only stops the
        // refresh spinner.
        _apiClass.get(
            urlStr,
            { dataStr ->

                val gson = GsonBuilder().create()

                // A reply starting with '[' is taken as a JSON array of notices; anything else,
                // such as an error text or an empty reply, shows the empty cell.
                if (dataStr.startsWith('[')) {
                    // Gson fills an array of MeetingNotice from the JSON, which is then wrapped as
                    // a list.
                    val obj_leaves = gson.fromJson(dataStr, Array<MeetingNotice>::class.java)
                    val notice_meetings_data = obj_leaves.asList()
                    updateUI(notice_meetings_data)

                } else {
                    updateUI(emptyList())
                }

            },
            {
                activity?.runOnUiThread {
                    view?.findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.meeting_notice_swipe_refresh_layout)?.isRefreshing = false
                }
            }
        )

    }

    private fun updateUI(notices: List<MeetingNotice>) {

        activity?.runOnUiThread {
            
            // Stops if the view is gone, for example after the fragment is destroyed.
            val swipe = view?.findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.meeting_notice_swipe_refresh_layout) ?: return@runOnUiThread

            //stop loading
            swipe.isRefreshing = false

            // Clear data
            groupAdapter.clear()
            // Both are cleared together so they stay aligned.
            _noticeMeetingItem.clear()

            if (notices.isEmpty() == true) {
                // Show No Data cell in Recycler
                val str = activity?.resources?.getString(R.string.no_data_for_notice) ?: ""
                // The empty cell is added only to the adapter, so a swipe on it fails the range
                // check in onSwiped.
                groupAdapter.add(EmptyTaskItem(str))

            } else {

                notices.forEach{
                    Log.d(TAG, it.toString())
                    _noticeMeetingItem.add(it)
                    // Needs the fragment to still be attached, because context is forced non-null.
                    groupAdapter.add(NoticeMeetingItem(it, context!!))
                }
            }
        }
    }

    private fun backToMainThread(msg: String){

        activity?.runOnUiThread(){

            // Uses the same four-character limit as delete(). A 3-character reply shows the
            // success toast, while a 20-character reply is shown as it is.
            if (msg.length <=4 ){

                Toast.makeText(activity, "Delete Successed", Toast.LENGTH_SHORT).show()
            } else{

                // On failure the server text is shown; delete() has already put the row back.
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }

        }
    }
}
