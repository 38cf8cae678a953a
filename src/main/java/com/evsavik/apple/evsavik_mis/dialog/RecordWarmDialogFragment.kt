/*
 * Shows a two-button dialog. Confirm only closes the dialog, while return closes it and also
 * finishes the host activity, so the user leaves the screen underneath as well.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.evsavik.apple.evsavik_mis.R

class RecordWarmDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_6, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener{
            dismiss()
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_return).setOnClickListener{
            dismiss()
            // activity is null once the fragment is detached; the ?. call then skips finishing.
            activity?.finish()
        }

    }


}
