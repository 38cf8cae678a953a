/*
 * Dialog that posts a rejection of one form, with a required reason, to the Form_Signing endpoint.
 * onCreate reads the four form identifiers from the arguments. The send button refuses an empty
 * trimmed reason with a toast; otherwise commit builds the query URL with SignStatus Reject and
 * enqueues the request. Any server response leads callTheChain to notify the listener, refetch the
 * pending-approval notices and dismiss on the UI thread, while a network failure only shows a
 * toast.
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
 * Either collaborator may be null; they are used only through safe calls and are cleared in
 * onDestroy.
 */
class AppovalDenyFragment(var waitApprovalNoticeListener: WaitForApproveNoticeFragment.WaitApprovalNoticeListener?,
                          var waitForApproveNoticeFragment: WaitForApproveNoticeFragment?) : DialogFragment() {

    private lateinit var fr_id: String
    private lateinit var formNo: String
    private lateinit var formId: String
    private lateinit var dataCompany: String
    private val TAG = AppovalDenyFragment::class.java.simpleName

    private val signStatus = "Reject"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All four keys must be in the arguments; a missing one throws through !!.
        fr_id = arguments!!.getString(FR_ID)!!
        formNo = arguments!!.getString(FORMNO)!!
        formId = arguments!!.getString(FORMID)!!
        dataCompany = arguments!!.getString(DATACOMPANY)!!
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.approval_deny, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(com.evsavik.apple.R.id.send_btn).setOnClickListener {

            val deny_reason = requireView().findViewById<EditText>(com.evsavik.apple.R.id.deny_et).text.toString().trim()
            // Trimming first means a reason of only spaces, such as three blanks, becomes empty
            // and is rejected without sending any request.
            if (deny_reason.isEmpty()) {
                Toast.makeText(context, context?.resources?.getString(R.string.approval_comment)
                        ?: "", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            commit(deny_reason)
        }

    }

    private fun commit(deny_reason: String) {
        // The reason is URI-encoded so spaces or & in it stay inside SignCommand; the identifiers
        // are appended unencoded.
        val url = YAMANIAPI + "/api/Form/Form_Signing?FR_ID=" +
                fr_id +
                "&FormNO=" + formNo +
                "&FormID=" + formId +
                "&SignStatus=" + signStatus +
                "&SignCommand=" + Uri.encode(deny_reason) +
                "&DataCompany=" + dataCompany

        val request = urlRequestBuilderForPost(url)
        Log.d(TAG, "post data to reject with request $request")

        ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
            // A network failure logs and tells the user, leaving the dialog open for another attempt.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                val act = activity
                act?.runOnUiThread {
                    Toast.makeText(act, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {

                // Whatever the HTTP status, a response counts as completion and continues to
                // callTheChain.
                getResponseBodyString(response)
                // The catch covers only an exception thrown while posting the Runnable; errors
                // inside run happen later, on the UI thread.
                try {
                    callTheChain()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

            }
        })
    }

    private fun callTheChain() {
        // Posting to the activity moves the UI work off OkHttp's callback thread; a detached
        // fragment has no activity, so nothing runs.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                waitApprovalNoticeListener?.approvalNoticeTrigger()
                waitForApproveNoticeFragment?.fetchWaitForApproveNotice()
                dismiss()
            }
        })
    }

    override fun onDestroy() {
        // Clearing these references keeps the destroyed dialog from holding on to the notice
        // fragment and listener.
        super.onDestroy()
        waitApprovalNoticeListener = null
        waitForApproveNoticeFragment = null
    }
}
