/*
 * Shows the same kind of one-button repeat-registration dialog with a different layout, reporting
 * the click to the host activity. Its RepeatRegisterHandling is a separate nested type. A host
 * must implement RepeatRegisterDialogFragment_1.RepeatRegisterHandling specifically; implementing
 * the interface nested in RepeatRegisterDialogFragment does not satisfy this cast.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.evsavik.apple.evsavik_mis.R

class RepeatRegisterDialogFragment_1 : DialogFragment() {
    private var delegage : RepeatRegisterHandling? = null
    private val TAG = RepeatRegisterDialogFragment::class.java.simpleName
    interface RepeatRegisterHandling{
        fun handleRepeatRegister()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try{
            // On a failed cast the exception is logged at debug level and the delegate remains
            // null, leaving the button to dismiss only.
            delegage = activity as RepeatRegisterHandling
        } catch (e : ClassCastException){
            Log.d(TAG,"activity doesn't implement delegate function")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_16, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener{
            dismiss()
            // Invoked after dismiss in the same handler, so the host hears of the click while the
            // dialog is closing.
            delegage?.handleRepeatRegister()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the activity reference so it is not held past this fragment's destruction.
        delegage = null
    }
}
