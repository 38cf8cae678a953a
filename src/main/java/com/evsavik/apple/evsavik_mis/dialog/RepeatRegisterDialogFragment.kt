/*
 * Shows a repeat-registration notice with one confirm button and hands the click to the host
 * activity through the nested RepeatRegisterHandling interface. onAttach captures the host as the
 * delegate, the button dismisses and then calls it, and onDestroy clears the reference.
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

class RepeatRegisterDialogFragment : DialogFragment(){
    private var delegage : RepeatRegisterHandling? = null
    private val TAG = RepeatRegisterDialogFragment::class.java.simpleName
    interface RepeatRegisterHandling{
        fun handleRepeatRegister()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try{
            // A host that does not implement the interface causes a ClassCastException, which is
            // only logged. The delegate stays null and a click then only dismisses the dialog.
            delegage = activity as RepeatRegisterHandling
        } catch (e : ClassCastException){
            Log.d(TAG,"activity doesn't implement delegate function")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_12, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener{
            dismiss()
            // Called after dismiss within the same click, so the host reacts as the dialog closes.
            delegage?.handleRepeatRegister()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the activity reference here stops it from outliving the fragment's lifetime.
        delegage = null
    }
}
