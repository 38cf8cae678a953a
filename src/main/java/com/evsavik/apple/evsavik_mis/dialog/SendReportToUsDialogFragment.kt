/*
 * onAttach captures the host activity as the handler when it implements SendReportHandler, and
 * onDestroy clears it. The confirm button first closes the dialog and then calls reportWasSend.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.evsavik.apple.evsavik_mis.R

/**
 * Tells the user that the report was sent; its confirm button hands back to the hosting activity
 * through SendReportHandler.
 */
class SendReportToUsDialogFragment : DialogFragment() {
    private var handler: SendReportHandler? = null

    interface SendReportHandler {
        fun reportWasSend()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host activity does not implement SendReportHandler; confirming then only
        // closes the dialog.
        handler = activity as? SendReportHandler
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_send_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button id comes from the com.evsavik.apple R class, not from this package's R.
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener {
            dismiss()
            // Called after dismiss, so the handler runs once the dismissal has begun.
            handler?.reportWasSend()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler = null
    }
}
