/*
 * Shows a confirm-or-back dialog for deleting a meeting and reports the user's confirmation to its
 * host through CanclMeetingDelegage. The host is captured in onAttach, both buttons are wired in
 * onViewCreated, and onDestroy drops the host reference.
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

class CancelMeetingFragment: DialogFragment(){
    private val TAG = CancelMeetingFragment::class.java.simpleName
    private var cancelMeetingDelegate: CanclMeetingDelegage? = null

    interface CanclMeetingDelegage {
        fun postToDeleteMeeting()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The attaching context must implement CanclMeetingDelegage, because this cast is not
        // caught and fails with ClassCastException.
        cancelMeetingDelegate = context as CanclMeetingDelegage;
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.dialog_fragment_5, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The red button forwards the confirmation only while a delegate is held, so after
        // onDestroy a click reaches no host.
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm_red).setOnClickListener{
            Log.d(TAG, "confirm delete")
            if(cancelMeetingDelegate != null){
                cancelMeetingDelegate?.postToDeleteMeeting()
            }
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm_back).setOnClickListener{
            dismiss()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        cancelMeetingDelegate = null
    }
}
