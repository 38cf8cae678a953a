/*
 * Dialog that posts an approval of one form, with an optional comment, to the Form_Signing
 * endpoint. onCreate copies the four form identifiers out of the arguments. The send button reads
 * the trimmed comment and calls commit, which builds the query URL and enqueues the request on the
 * shared client. On any response, callTheChain switches to the UI thread to notify the listener,
 * refresh the pending-approval notices and close the dialog; on failure only a toast is shown.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.DATACOMPANY
import com.evsavik.apple.evsavik_mis.extension.FORMID
import com.evsavik.apple.evsavik_mis.extension.FORMNO
import com.evsavik.apple.evsavik_mis.extension.FR_ID
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.WaitForApproveNoticeFragment

import java.io.IOException


import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Either collaborator may be null. Every use goes through a safe call, and onDestroy clears both.
 */
class AppovalAgreeFragment(var waitApprovalNoticeListener: WaitForApproveNoticeFragment.WaitApprovalNoticeListener?,
                           var waitForApproveNoticeFragment: WaitForApproveNoticeFragment?) : DialogFragment() {

    private lateinit var fr_id: String
    private lateinit var formNo: String
    private lateinit var formId: String
    private lateinit var dataCompany: String
    private val TAG = AppovalAgreeFragment::class.java.simpleName

    /**
     * Sent as SignStatus; unlike the deny dialog, an empty comment is accepted here.
     */
    private val signStatus = "Approve"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All four keys must be present; a missing Bundle or key throws here through !!.
        fr_id = arguments!!.getString(FR_ID)!!
        formNo = arguments!!.getString(FORMNO)!!
        formId = arguments!!.getString(FORMID)!!
        dataCompany = arguments!!.getString(DATACOMPANY)!!
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.approval_agree, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(com.evsavik.apple.R.id.send_btn).setOnClickListener {

            val comment = requireView().findViewById<EditText>(com.evsavik.apple.R.id.comment_et).text.toString().trim()

            commit(comment)
        }
    }

    private fun commit(comment: String) {
        // Only the comment is URI-encoded and the identifiers are appended as they are; an empty
        // comment gives SignCommand= with nothing after it.
        val url = YAMANIAPI + "/api/Form/Form_Signing?FR_ID=" +
                fr_id +
                "&FormNO=" + formNo +
                "&FormID=" + formId +
                "&SignStatus=" + signStatus +
                "&SignCommand=" + Uri.encode(comment) +
                "&DataCompany=" + dataCompany
        val request = urlRequestBuilderForPost(url)
        Log.d(TAG, "post data to reject with request $request")

        ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
            // A network failure logs and tells the user, so the dialog stays open and the user can
            // press send again.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                val act = activity
                act?.runOnUiThread {
                    Toast.makeText(act, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {

                // Any response, whatever its HTTP status, goes on to callTheChain.
                getResponseBodyString(response)
                try {
                    callTheChain()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

            }
        })
    }

    private fun callTheChain() {
        // OkHttp callbacks run off the main thread, so the UI work and dismiss are posted to the
        // activity. If the fragment is already detached, activity is null and nothing runs.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                waitApprovalNoticeListener?.approvalNoticeTrigger()
                waitForApproveNoticeFragment?.fetchWaitForApproveNotice()
                dismiss()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping these references lets the notice fragment and listener be collected once this
        // dialog is gone.
        waitApprovalNoticeListener = null
        waitForApproveNoticeFragment = null
    }
}
