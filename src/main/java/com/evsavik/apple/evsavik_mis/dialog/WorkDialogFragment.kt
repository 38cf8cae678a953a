package com.evsavik.apple.evsavik_mis.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.evsavik.apple.evsavik_mis.R

/**
 * Tells the user that the work item could not be loaded; confirming closes the dialog and the
 * hosting activity, which has nothing to show.
 */
class WorkDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = false
        return inflater.inflate(R.layout.dialog_fragment_work_not_loaded, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.work_dialog_confirm_btn).setOnClickListener {
            dismiss()
            activity?.finish()
        }
    }
}
