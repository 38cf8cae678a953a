/*
 * Shows a one-button dialog. Pressing the button notifies the host activity through
 * SetNewPasswordDelegate and then closes the dialog. The delegate is read from the activity in
 * onAttach and cleared in onDestroy, so the callback only reaches an activity that implements the
 * interface.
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

class SettingNewPasswordFragment: DialogFragment() {

    private val TAG = SettingNewPasswordFragment::class.java.simpleName

    /**
     * Stays null when the host activity does not implement the interface; the button then only
     * dismisses the dialog.
     */
    private var delegate: SetNewPasswordDelegate?=null

    interface SetNewPasswordDelegate{
        fun confirmSetting()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
        delegate = activity as SetNewPasswordDelegate
        }catch ( e: ClassCastException){
            Log.d(TAG, "activity doesn't implement SetNewPasswordDelegate")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.dialog_fragment_3, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.btn_setting_password).setOnClickListener {
            // The callback runs before dismiss here, while VerifyCodeInvaildDialogFragment
            // dismisses first.
            delegate?.confirmSetting()
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the reference to the activity so the destroyed fragment no longer holds it.
        delegate = null
    }

}
