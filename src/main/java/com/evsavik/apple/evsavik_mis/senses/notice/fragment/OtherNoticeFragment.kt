/*
 * Shows a pull-to-refresh list of "Others" notices from the server and lets the user swipe a row
 * away, then confirm or cancel that deletion in a dialog. fetchOtherNotice hands the parsed array
 * to updateUI, which refills _noticeMeetingItem and the GroupAdapter in the same order, so one
 * adapter position indexes both. onSwiped removes the row from both, remembers it and its
 * position, and opens NoticeDialogFragment. Confirming calls delete, which POSTs to the server and
 * passes the reply to backToMainThread; returning calls undoDelete. A failed request or a long
 * reply also puts the row back.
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
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.BaseTransientBottomBar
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
import com.evsavik.apple.evsavik_mis.extension.CONTENT_OTHER
import com.evsavik.apple.evsavik_mis.extension.SUBJECT_OTHER
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.EmptyTaskItem
import com.evsavik.apple.evsavik_mis.model.OtherNoticeItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.OtherNotice
import com.evsavik.apple.evsavik_mis.senses.notice.OtherNoticeActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class OtherNoticeFragment : Fragment() {
    private val TAG = OtherNoticeFragment::class.java.simpleName
    /**
     * Shared by every delete request; onPause cancels the calls queued on this client's
     * dispatcher.
     */
    private val client: OkHttpClient = ServerApi.getEvsavikHttpClient()
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>

    /**
     * Red strip painted behind a row while it is swiped; its bounds are reset on every draw call.
     */
    private var swipeBackground = ColorDrawable(Color.parseColor("#FF0000"))
    private lateinit var deleteIcon: Drawable

    // Store the item we deleted in case they want to undo it
    private var mRecentlyDeletedItem: OtherNotice? = null

    // Store the position so that we know where to put the item back in case they click undo
    private var mRecentlyDeletedItemPosition = -1
    /**
     * Holds the notices in adapter order so a swiped adapter position can index it directly;
     * updateUI replaces it with a new list on each load.
     */
    private var _noticeMeetingItem: MutableList<OtherNotice> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The adapter is created here so it exists before onViewCreated attaches it and wires its
        // listeners.
        val view = inflater.inflate(R.layout.fragment_other_notice, container, false);
        groupAdapter = GroupAdapter()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(com.evsavik.apple.R.id.other_notice_recyclerview)
        recyclerView.adapter = groupAdapter

        val swipeRefreshLayout =
            view.findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.other_notice_swipe_refresh_layout)
        // Pulling down re-fetches the list; the spinner is turned off by updateUI on success or by
        // the error callback.
        swipeRefreshLayout.setOnRefreshListener {
            fetchOtherNotice()
        }

        groupAdapter.setOnItemClickListener { item, _ ->
            var intent: Intent
            // Rows of other types, such as the EmptyTaskItem placeholder, ignore taps; a notice
            // row opens the detail screen with its content and subject as extras.
            if (item is OtherNoticeItem) {
                val notice_item = item.item
                intent = Intent(activity!!, OtherNoticeActivity::class.java).apply {
                    putExtra(CONTENT_OTHER, notice_item.notifyContext)
                    putExtra(SUBJECT_OTHER, notice_item.notifySubject)
                }
                startActivity(intent)
            }
        }

        // Load the drawables
        deleteIcon = ContextCompat.getDrawable(
            activity!!,
            R.drawable.ic_delete_forever_black_24dp
        )!!

        // Initialize the swipe controller
        val swipeController = object :
            ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            // Either swipe direction deletes. Example: swiping the third row gives position 2, so
            // the third notice and the third adapter group are removed, and 2 is kept so
            // undoDelete can reinsert the notice there.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // With no notices, the only row is the EmptyTaskItem placeholder, and returning
                // here stops removeAt from indexing an empty list.
                if (_noticeMeetingItem.size == 0) return
                val position = viewHolder.adapterPosition
                mRecentlyDeletedItemPosition = position
                mRecentlyDeletedItem = _noticeMeetingItem.removeAt(position)

                // The group is removed at the same position as the list entry, which keeps the
                // list and the adapter aligned.
                groupAdapter.removeGroup(position)
                groupAdapter.notifyDataSetChanged()

                // The deletion stays local until the dialog answers: confirm sends the delete
                // request and return restores the row.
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
                // Nothing is painted for the placeholder row, and super is skipped too, so the
                // default drawing of the swiped view is not run for it.
                if (_noticeMeetingItem.size == 0) return
                val itemView = viewHolder.itemView
                val backgroundCornerOffset = 24

                // Centres the icon vertically and uses the same gap from the edge. Example: a 72
                // px row and a 24 px icon give a margin of 24, so the icon spans top+24 to
                // bottom-24.
                val iconMargin = (itemView.height - deleteIcon.intrinsicHeight) / 2

                // dX is positive for a right swipe. The strip runs from the left edge to dX plus
                // 24 px; with dX = 100 and left = 0, its right bound is 124.
                if (dX > 0) { // Swiping to the right
                    swipeBackground.setBounds(
                        itemView.left,
                        itemView.top,
                        dX.toInt() + backgroundCornerOffset,
                        itemView.bottom
                    )
                    deleteIcon.setBounds(
                        itemView.left + iconMargin,
                        itemView.top + iconMargin,
                        itemView.left + iconMargin + deleteIcon.intrinsicWidth,
                        itemView.bottom - iconMargin
                    )
                } else { // Swiping to the left
                    // For a left swipe dX is negative, so right + dX marks where the uncovered
                    // area begins; the icon sits against the right edge.
                    swipeBackground.setBounds(
                        itemView.right + dX.toInt(),
                        itemView.top,
                        itemView.right,
                        itemView.bottom
                    )
                    deleteIcon.setBounds(
                        itemView.right - iconMargin - deleteIcon.intrinsicWidth,
                        itemView.top + iconMargin,
                        itemView.right - iconMargin,
                        itemView.bottom - iconMargin
                    )
                }

                // Background and icon are drawn before super, so the moving row is drawn over
                // them.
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

            // Drag flags of 0 already disable dragging; returning false keeps rows from
            // reordering.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

        }

        ItemTouchHelper(swipeController).attachToRecyclerView(
            requireView().findViewById(
                com.evsavik.apple.R.id.other_notice_recyclerview
            )
        )
    }

    /**
     * Confirm sends the server delete for the remembered notice; return restores the row locally
     * without any request.
     */
    fun showUndoSnackbar_1() {
        val noticeDialogFragment: NoticeDialogFragment = NoticeDialogFragment()
        val supportFragmentManager: FragmentManager = _mainActivity.getSupportFragmentManager()
        noticeDialogFragment.show(supportFragmentManager, "NoticeDialogFragment")
        noticeDialogFragment.comfirmCallback = {
            delete()
        }
        noticeDialogFragment.returnCallback = { undoDelete() }
    }

    /**
     * Snackbar form of the same choice: the cancel action restores the row, and the delete is sent
     * only when the bar times out or is replaced by another.
     */
    private fun showUndoSnackbar() {
        val view: FrameLayout =
            requireView().findViewById(com.evsavik.apple.R.id.other_root_layout)
        val snackbar: Snackbar = Snackbar.make(view, R.string.delete, Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.cancel) { undoDelete() }
        snackbar.show()
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                // Other dismiss reasons, such as the action click or a swipe, send no delete
                // request.
                if (event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_CONSECUTIVE) {
                    delete()
                }
            }
        })
    }

    /**
     * Reinserts the remembered notice at its old position in both the list and the adapter; a
     * position of -1 means nothing has been removed.
     */
    private fun undoDelete() {
        if (mRecentlyDeletedItemPosition != -1) {
            val deletedItem = mRecentlyDeletedItem
            if (deletedItem != null) {
                _noticeMeetingItem.add(mRecentlyDeletedItemPosition, deletedItem)
                groupAdapter.add(mRecentlyDeletedItemPosition, OtherNoticeItem(deletedItem))
            }
        }
    }

    /**
     * Needs mRecentlyDeletedItem, which onSwiped sets. Example: nd_ID 57 builds
     * ".../api/Notification/DeleteNotify?ND_ID=57&returnJSON=true".
     */
    private fun delete() {
        val itemDelete: OtherNotice = mRecentlyDeletedItem!!
        val strDelete_ID = itemDelete.nd_ID.toString()
        var url = YAMANIAPI + "/api/Notification/DeleteNotify?ND_ID=" + strDelete_ID;
        url = "$url&returnJSON=true"
        System.out.println(url)
        val request = urlRequestBuilderForPost(url)
        // OkHttp runs these callbacks on a background thread, so any view change is posted to the
        // UI thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // A failed or cancelled request puts the row back; nothing runs if the fragment is
                // no longer attached.
                activity?.runOnUiThread { undoDelete() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val body = getResponseBodyString(response)
                // With a null body no toast is shown and the row stays removed.
                if (body != null) {
                    System.out.println(body)
                    backToMainThread(body)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling makes OkHttp report pending calls through onFailure, so a delete still in
        // flight restores its row.
        getClientDispatcher(client).cancelAll()
    }

    /**
     * The category gives the URL ".../api/Notification/GetNotifyList_Others?returnJSON=true".
     */
    fun fetchOtherNotice() {
        val category = "Others"
        val REQUEST_NOTIFY =
            "$YAMANIAPI/api/Notification/GetNotifyList_$category?returnJSON=true"
        urlGetRequestBuilder(REQUEST_NOTIFY);
        Log.d(TAG, "fetch notice about others")
        _apiClass.get(REQUEST_NOTIFY, { _dataStr ->
            val gson = GsonBuilder().create()
            // Only a body starting with '[' is parsed as a notice array; any other reply counts as
            // no notices, including an empty body.
            if (_dataStr.startsWith('[')) {
                // Gson maps each JSON object in the array to an OtherNotice.
                val notices = gson.fromJson(_dataStr, Array<OtherNotice>::class.java)
                updateUI(notices.toList())
            } else {
                updateUI(emptyList())
            }
        }, {
            // onError
            activity?.runOnUiThread {
                // On error only the spinner stops; the rows already shown stay as they are.
                view?.findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.other_notice_swipe_refresh_layout)?.isRefreshing = false
            }
        })
    }

    private fun updateUI(notices: List<OtherNotice>) {
        // The list is replaced on the calling thread, but the adapter is cleared later on the UI
        // thread; both are then refilled together in the loop below.
        _noticeMeetingItem = ArrayList()
        activity?.runOnUiThread {
            val swipeRefresh =
                requireView().findViewById<SwipeRefreshLayout>(com.evsavik.apple.R.id.other_notice_swipe_refresh_layout)
            swipeRefresh.isRefreshing = false
            groupAdapter.clear()

            if (notices.isEmpty()) {
                // Falls back to empty text if the fragment has lost its activity.
                groupAdapter.add(EmptyTaskItem(activity?.resources?.getString(R.string.no_data_for_notice) ?: ""))
                return@runOnUiThread
            }

            for (notice in notices) {
                _noticeMeetingItem.add(notice)
                groupAdapter.add(OtherNoticeItem(notice))
            }
        }
    }

    /**
     * Update the UI in main thread.
     */
    private fun backToMainThread(msg: String) {
        requireActivity().runOnUiThread() {
            // A reply of at most 4 characters counts as success. A longer body is treated as an
            // error message: the row is restored and the body is shown as the toast.
            if (msg.length <= 4) {
                Toast.makeText(requireActivity(), "Delete Successed", Toast.LENGTH_SHORT).show()
            } else {
                undoDelete()
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
