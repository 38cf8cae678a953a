/*
 * Shows a dialog asking whether to cancel a task and, on confirmation, notifies the hosting
 * activity through CanclTaskDelegage before closing. The activity is looked up in onAttach and the
 * buttons are wired once the view exists. setTitle can swap the heading text afterwards. Both
 * buttons end by dismissing the dialog.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.evsavik.apple.evsavik_mis.R

class CancelTaskFragment: DialogFragment(){
    private val TAG = CancelTaskFragment::class.java.simpleName
    private var cancelTaskDelegage: CanclTaskDelegage? = null

    interface CanclTaskDelegage {
        fun postToCancelTask()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // If the activity does not implement the interface, the cast failure is logged and the
            // delegate stays null, so confirming then only dismisses.
            cancelTaskDelegage = activity as CanclTaskDelegage
        } catch (ex: ClassCastException) {
            // activity doesn't implement CanclTaskDelegage
            Log.d(TAG, "activity doesn't implement HandleMeetingRoom");
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.dialog_fragment_7, container, false)
    }

    /**
     * Needs the view to exist, since requireView throws before onCreateView has returned a view or
     * after that view is destroyed.
     */
    fun setTitle(){
        requireView().findViewById<TextView>(com.evsavik.apple.R.id.title2).apply {
            text = resources.getString(R.string.terminate_declare_1_W)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm_red).setOnClickListener{
            Log.d(TAG, "confirm delete")
            cancelTaskDelegage?.postToCancelTask()
            dismiss()
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm_back).setOnClickListener{
            dismiss()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTaskDelegage = null
    }
}
