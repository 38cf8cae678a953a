/*
 * Shows a registration-failure notice with one confirm button and reports the click back to the
 * host activity. The host should implement the nested RegisterFailedHandling interface. onAttach
 * stores the host as the delegate, and the button dismisses the dialog and then calls it.
 * onDestroy drops the reference again.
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

class RegisterFailedDialogFragment : DialogFragment() {
    private var delegage : RegisterFailedHandling? = null
    private val TAG = RegisterFailedDialogFragment::class.java.simpleName

    interface RegisterFailedHandling{
        fun handleRegistFailed()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try{
            // If the host does not implement the interface, the cast fails and only a debug log is
            // written. The delegate then stays null, so a click just dismisses.
            delegage = activity as RegisterFailedHandling
        } catch (e : ClassCastException){
            Log.d(TAG,"activity doesn't implement HandleMeetingRoom")
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_9, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener{
            dismiss()
            // Runs after dismiss in the same click handler, so the host is notified while the
            // dialog is closing.
            delegage?.handleRegistFailed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the delegate means the fragment does not keep the activity reachable after the
        // fragment is destroyed.
        delegage = null
    }
}
