/*
 * When the view is clicked, shows a confirmation alert built from string resources. Only the
 * confirm button calls the activity's leaveGroupChat.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

import com.evsavik.apple.evsavik_mis.R

class LeaveGroupClickListener(private val activity: ChatDetailActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        AlertDialog.Builder(activity)
                .setTitle(activity.resources?.getString(R.string.tips))
                .setMessage(activity.resources?.getString(R.string.leave_group))
                .setPositiveButton(activity.resources?.getString(R.string.dialog_confirm), DialogInterface.OnClickListener { dialogInterface, i ->
                    activity.leaveGroupChat()

                }).setNeutralButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
                })
                .show()
    }

}
