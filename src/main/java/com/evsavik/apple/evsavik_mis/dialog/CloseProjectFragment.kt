/*
 * Shows a confirm-or-back dialog for closing a project and tells the hosting activity through
 * CloseProjectDelegage when the user confirms. The delegate is resolved in onAttach, used by the
 * red button and cleared in onDestroy. Either button closes the dialog.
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

class CloseProjectFragment: DialogFragment(){
    private val TAG = CancelTaskFragment::class.java.simpleName
    private var closeProjectDelegage: CloseProjectDelegage? = null

    interface CloseProjectDelegage {
        fun postToCloseProject()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // If the host activity lacks this interface, the delegate stays null after the logged
            // ClassCastException, and the dialog still works as a plain dismissable prompt.
            closeProjectDelegage = activity as CloseProjectDelegage
        } catch (ex: ClassCastException) {
            // activity doesn't implement CloseProjectDelegage
            Log.d(TAG, "activity doesn't implement HandleMeetingRoom");
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.dialog_fragment_8, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm_red).setOnClickListener{
            // The host is notified before dismiss, so it acts while the dialog is still shown.
            closeProjectDelegage?.postToCloseProject()
            dismiss()
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm_back).setOnClickListener{
            dismiss()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        closeProjectDelegage = null
    }
}
