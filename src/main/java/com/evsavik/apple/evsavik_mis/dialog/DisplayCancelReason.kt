/*
 * Shows a cancellation reason, passed in the fragment arguments under CANCEL_REASON, in a dialog
 * whose single button closes it.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.CANCEL_REASON

class DisplayCancelReason : DialogFragment() {
    private val TAG = VerifyCodeInvaildDialogFragment::class.java.simpleName

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_11, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments or without that key, the text view is set to an empty string rather
        // than keeping its layout text.
        val reason = arguments?.getString(CANCEL_REASON) ?: ""

        requireView().findViewById<TextView>(com.evsavik.apple.R.id.title2).text = reason
        // Lets a reason longer than the text view scroll inside it instead of being cut off.
        requireView().findViewById<TextView>(com.evsavik.apple.R.id.title2).movementMethod = ScrollingMovementMethod()

        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener {
            dismiss()
        }
    }
}
