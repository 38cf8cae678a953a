/*
 * Collects a rejection reason for a job notice and posts it to the server, with IsConfirm set to
 * false, for the JI_ID passed in the arguments. onCreate reads the id, the send button reads and
 * trims the reason, and commit sends it asynchronously through the shared OkHttp client. Only a
 * successful response leads to callTheChain. On the UI thread, it notifies the listener, refreshes
 * the notice list and dismisses the dialog.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.TaskNoticeFragment
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder

/**
 * Both collaborators arrive through the constructor rather than the arguments bundle, and
 * onDestroy clears them.
 */
class NoticeDenyFragment(var taskNoticeListener: TaskNoticeFragment.TaskNoticeListener? = null, var taskNoticeFragment: TaskNoticeFragment? = null) : DialogFragment() {

    private val TAG = NoticeDenyFragment::class.java.simpleName

    private lateinit var refId: String

    /**
     * Sent as IsConfirm on each request, so this dialog only ever records rejections.
     */
    private val isConfirm: String = "false"

    private lateinit var rejectReason: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires a JI_ID string in the arguments; a missing bundle or key throws here through
        // !!.
        arguments!!.getString(JI_ID)!!.also { refId = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.notice_deny, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(com.evsavik.apple.R.id.send_btn).setOnClickListener {
            rejectReason = requireView().findViewById<EditText>(com.evsavik.apple.R.id.deny_et).text.toString().trim()

            // A blank or whitespace-only reason sends nothing and leaves the dialog open.
            if (rejectReason.isEmpty()) {
                return@setOnClickListener
            } else {
                Log.d(TAG, rejectReason)
                commit(rejectReason)
            }
        }
    }

    private fun commit(rejectReason: String) {
        // The reason is URL-encoded as UTF-8 so spaces and symbols survive the query string; for
        // example, "too late" becomes "too+late".
        val request = urlRequestBuilderForPost(
                "$YAMANIAPI/api/Job/SaveStatus_Confirm?JI_ID=${refId}&IsConfirm=$isConfirm&RejectReason=${URLEncoder.encode(rejectReason, "UTF-8")}"
        )

        Log.d(TAG, "post data to reject with request $request")

        // enqueue returns at once and the callbacks run on an OkHttp worker thread, which is why
        // callTheChain moves to the UI thread.
        ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val result = getResponseBodyString(response)
                Log.d(TAG, result)

                // An error status leaves the dialog open, as a network failure does.
                if (!response.isSuccessful) {
                    return
                }

                try {
                    callTheChain()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun callTheChain() {
        // With no attached activity nothing runs, so neither collaborator is told and the dialog
        // stays open; otherwise the listener goes first, then the list refresh, and dismissal
        // comes last.
        activity?.runOnUiThread {

            // notify the task notice listener
            taskNoticeListener?.noticeTrigger()

            // refresh notice list in TaskNoticeFragment
            taskNoticeFragment?.fetchTaskNotice()

            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        taskNoticeFragment = null
        taskNoticeListener = null
    }
}
