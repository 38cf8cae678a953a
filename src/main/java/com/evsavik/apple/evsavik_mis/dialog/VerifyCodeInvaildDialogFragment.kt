/*
 * Shows an invalid-code notice whose confirm button closes the dialog and then calls
 * handleCodeInvalid on the host activity, if that activity implements InvalidCodeDelegate. The
 * delegate is captured in onAttach and released in onDestroy, so no reference to the activity
 * remains once the fragment is destroyed.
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

class VerifyCodeInvaildDialogFragment : DialogFragment() {

    private val TAG = VerifyCodeInvaildDialogFragment::class.java.simpleName


    /**
     * Null when the activity lacks the interface; the confirm button then only dismisses.
     */
    private var delegage: InvalidCodeDelegate?=null

    interface InvalidCodeDelegate{
        fun handleCodeInvalid()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            delegage = activity as InvalidCodeDelegate
        }catch ( e: ClassCastException){
            Log.d(TAG, "activity doesn't implement HandleMeetingRoom")
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_fragment_10, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Dismiss runs before the callback here, the reverse of SettingNewPasswordFragment.
        view.findViewById<Button>(R.id.btn_comfirm).setOnClickListener {
            dismiss()
            delegage?.handleCodeInvalid()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        delegage = null
    }

}
