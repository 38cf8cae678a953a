/*
 * Shows a dialog with a title and optional content text, both passed through the fragment
 * arguments. newInstance stores the two strings in a Bundle. onCreateView inflates the layout, and
 * onViewCreated reads the arguments back, wires the confirm button to dismiss and fills the text
 * views.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.evsavik.apple.evsavik_mis.R

private const val ARG_AMOUNT_TITLE: String = "amount_title"

private const val ARG_AMOUNT_CONTENT: String = "amount_content"

class AmountLimitWarningDialogFragment : DialogFragment() {
    companion object {
        /**
         * Content defaults to empty. onViewCreated skips empty content, so the content view keeps
         * whatever text the layout gives it.
         */
        fun newInstance(title: String, content: String = "") =
                AmountLimitWarningDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_AMOUNT_TITLE, title)
                        putString(ARG_AMOUNT_CONTENT, content)
                    }
                }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button and text ids come from the com.evsavik.apple R class, not the module R used
        // for the layout.
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener {
            dismiss()
        }

        // A missing title argument shows an empty title rather than failing.
        requireView().findViewById<TextView>(com.evsavik.apple.R.id.title2).text =
                arguments?.getString(ARG_AMOUNT_TITLE) ?: ""

        arguments?.getString(ARG_AMOUNT_CONTENT)?.let {
            if (!it.isEmpty()) {
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.title_tv2).text = it
            }
        }
    }
}
