/*
 * Renders a task-assignment notice row with accept and reject buttons. Reject opens
 * NoticeDenyFragment with the item's refID under JI_ID and leaves the follow-up to that dialog.
 * Accept skips any dialog and posts a confirmation straight to the server with the shared HTTP
 * client. When that request returns a successful status, agreeNotice notifies the listener and
 * makes the task-notice fragment fetch its list again. A failed request or an error status only
 * ends in a stack trace or no action, so the row stays unchanged.
 */
package com.evsavik.apple.evsavik_mis.model

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.NoticeDenyFragment
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.data.evsavik.NoticeList
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.TaskNoticeFragment

import java.io.IOException

import kotlinx.android.synthetic.main.task_notice_row_2.view.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NoticeApprovalListItem(val item: NoticeList,
                             val activity: FragmentActivity,
                             val taskNoticeListener: TaskNoticeFragment.TaskNoticeListener,
                             val taskNoticeFragment: TaskNoticeFragment) : Item<ViewHolder>() {


    override fun getLayout(): Int {
        return R.layout.task_notice_row_2
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.approve_title_tv.text = item.proj_Name
        viewHolder.itemView.approve_name_tv.text = item.item_Name
        viewHolder.itemView.approve_context_tv.text = item.notifyContext
        viewHolder.itemView.approve_cdate_tv.text = item.recordDate.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a", "M/d HH:mm")
        // Start and end dates use a year/month/day form and are joined as "start - end" to show
        // the work period.
        val str_start = item.dateS_Prelim.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a", "y/M/d")
        val str_end = item.dateE_Prelim.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a", "y/M/d")
        viewHolder.itemView.approve_work_time.text = "$str_start - $str_end"
        // Replaces the notifyContext text set above with a sentence saying who assigned which work
        // item to the user.
        viewHolder.itemView.approve_context_tv.text = "${item.createdBy}指派工作 『${item.item_Name}』給您 "
        viewHolder.itemView.approve_deny_btn.text = activity.resources.getString(R.string.reject_imcoming_call)

        viewHolder.itemView.approve_deny_btn.setOnClickListener {

            val noticeDenyFragment = NoticeDenyFragment(taskNoticeListener, taskNoticeFragment)
            val fragmentManager = activity.supportFragmentManager
            val bundle = Bundle()
            // refID is the job identifier that both the reject dialog and postApproved send as
            // JI_ID.
            bundle.putString(JI_ID, item.refID)
            noticeDenyFragment.arguments = bundle
            noticeDenyFragment.show(fragmentManager, "NoticeDenyFragment")

        }

        viewHolder.itemView.approve_agree_btn.text = activity.resources.getString(R.string.accept_imcoming_call)

        // Accepting needs no extra input, so the request is sent at once instead of through a
        // dialog.
        viewHolder.itemView.approve_agree_btn.setOnClickListener {
            postApproved()
        }
    }

    /**
     * Uses the app-wide client from ServerApi instead of creating one per row.
     */
    private val client = ServerApi.evsavikHttpClient
    private val TAG = NoticeApprovalListItem::class.java.simpleName
    /**
     * Fixed to "true", so this row only ever sends an acceptance; rejecting goes through
     * NoticeDenyFragment.
     */
    private val isConfirm = "true"
    private val rejectReason = ""

    private fun postApproved() {

        val jiID = item.refID
        // The job id and the two fixed flags travel as query parameters of a POST to the job
        // confirmation endpoint.
        val url = "${YAMANIAPI}/api/Job/SaveStatus_Confirm?JI_ID=$jiID&IsConfirm=$isConfirm&RejectReason=$rejectReason"
        val request = urlRequestBuilderForPost(url)

        // enqueue returns at once and OkHttp runs the callback on its own background thread, not
        // the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            // Only a successful HTTP status triggers the refresh; error statuses leave the row
            // as is, like a failed request.
            override fun onResponse(call: Call, response: Response) {
                response.getResponseBodyString()
                if (response.isSuccessful) {
                    agreeNotice()
                }
            }

        })

    }

    /**
     * Called from the OkHttp callback thread. The listener is told first, and then the fragment
     * reloads the notices so the accepted task can leave the list.
     */
    private fun agreeNotice() {

        taskNoticeListener.noticeTrigger()
        taskNoticeFragment.fetchTaskNotice()

    }

}
