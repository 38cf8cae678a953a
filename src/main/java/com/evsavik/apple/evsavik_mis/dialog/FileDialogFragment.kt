package com.evsavik.apple.evsavik_mis.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.evsavik.apple.evsavik_mis.R

/**
 * Two-button dialog; both callbacks should be assigned before a button is pressed. A callback that
 * is not assigned, for example after the system recreates the dialog, is skipped.
 */
class FileDialogFragment : DialogFragment() {

    lateinit var comfirmCallback: () -> Unit
    lateinit var returnCallback: () -> Unit

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.dialog_fragment_13, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener {
            // The dialog is dismissed before the callback runs, so the callback may show another
            // dialog.
            dismiss()
            if (::comfirmCallback.isInitialized) comfirmCallback()
        }
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_return).setOnClickListener {
            dismiss()
            if (::returnCallback.isInitialized) returnCallback()
        }

    }
}
