/*
 * Shows a dialog whose confirm button opens ConfirmActivity and passes on the account details this
 * dialog was given. onCreate reads the arguments bundle once into fields. The click listener from
 * onViewCreated then copies those fields into Intent extras under the same keys. ConfirmActivity
 * must therefore read them back with these same constants.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.EMAIL_ACCOUNT
import com.evsavik.apple.evsavik_mis.extension.NEW_PASSWORD
import com.evsavik.apple.evsavik_mis.extension.PASSWORD
import com.evsavik.apple.evsavik_mis.extension.SETUP_PASSWORD
import com.evsavik.apple.evsavik_mis.senses.account_access.ConfirmActivity

class ReceiveCodeDialogFragment : DialogFragment() {

    private var isSetupPassword: Boolean = false
    private lateinit var emailAccount: String
    private lateinit var password: String
    private lateinit var newPassword : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EMAIL_ACCOUNT and PASSWORD are required. If the arguments bundle or either key is
        // missing, the !! throws a NullPointerException here, before any view is created.
        emailAccount = arguments!!.getString(EMAIL_ACCOUNT)!!
        password = arguments!!.getString(PASSWORD)!!
        // NEW_PASSWORD and SETUP_PASSWORD are optional and fall back to an empty string and false,
        // so the extras sent later are never null.
        newPassword = arguments?.getString(NEW_PASSWORD) ?: ""
        isSetupPassword = arguments?.getBoolean(SETUP_PASSWORD) ?: false
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_1, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener {
            // All four fields are forwarded as they are, including the fallback values, and the
            // dialog closes once the activity is started.
            val intent = Intent(activity, ConfirmActivity::class.java)
            intent.putExtra(EMAIL_ACCOUNT, emailAccount)
            intent.putExtra(PASSWORD, password)
            intent.putExtra(NEW_PASSWORD, newPassword)
            intent.putExtra(SETUP_PASSWORD, isSetupPassword)
            startActivity(intent)
            dismiss()
        }
    }
}
