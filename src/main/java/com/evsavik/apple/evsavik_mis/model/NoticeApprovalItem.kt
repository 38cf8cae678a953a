/*
 * Renders one pending form-approval notice as a Groupie row and lets the user agree or deny it
 * through a dialog. bind fills the form name, applicant and reformatted apply date, then splits
 * the description on "]" into a title part and a content part. Each button builds a dialog
 * fragment from the same listener and host fragment, passes it the same four identifiers from the
 * item in a Bundle, and shows it through the activity's support fragment manager.
 */
package com.evsavik.apple.evsavik_mis.model

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.dialog.AppovalAgreeFragment
import com.evsavik.apple.evsavik_mis.dialog.AppovalDenyFragment
import com.evsavik.apple.evsavik_mis.extension.DATACOMPANY
import com.evsavik.apple.evsavik_mis.extension.FORMID
import com.evsavik.apple.evsavik_mis.extension.FORMNO
import com.evsavik.apple.evsavik_mis.extension.FR_ID
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.model.data.evsavik.WaitForApprovalNotice
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.WaitForApproveNoticeFragment

import kotlinx.android.synthetic.main.wait_for_approval_row.view.*

class NoticeApprovalItem(val item: WaitForApprovalNotice,
                         val activity: FragmentActivity,
                         val waitApprovalNoticeListener: WaitForApproveNoticeFragment.WaitApprovalNoticeListener,
                         val waitApprovalFragment: WaitForApproveNoticeFragment): Item<ViewHolder>() {

    override fun getLayout(): Int {
        return R.layout.wait_for_approval_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.title_tv.text = item.form_Name

        viewHolder.itemView.userprofile_chinesename_tv.text = item.applicant

        // The first pattern describes the incoming 12-hour timestamp with seconds and AM/PM; the
        // second is the shorter 24-hour month/day form shown in the row.
        viewHolder.itemView.cdate_tv.text = item.apply_Date.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a", "M/d HH:mm")

        // description is "<title>]<content>"
        val descriptionList = item.description.split("]")

        if (descriptionList.isNotEmpty()) {
            try {
                // The "]" removed by split is put back on the title. For "Leave]Annual leave" the
                // title reads "Leave]" and the content "Annual leave"; with "A]B]C" the part "C"
                // is not shown.
                viewHolder.itemView.desc_title.text = descriptionList[0] + "]"
                // A description without any "]" splits into a single element, so this index throws
                // and the catch branch runs.
                viewHolder.itemView.context_tv.text = descriptionList[1]
            } catch (e: IndexOutOfBoundsException) {
                // On a missing content part the title shows the error string and context_tv
                // is cleared.
                viewHolder.itemView.desc_title.text = activity.resources.getString(R.string.approval_error_message)
                viewHolder.itemView.context_tv.text = ""
            }
        }


        viewHolder.itemView.agree_btn.setOnClickListener {

            // The dialog is built with the listener and the waiting-approval fragment so it can
            // report back after the user acts.
            val appovalAgreeFragment = AppovalAgreeFragment(
                waitApprovalNoticeListener,
                waitApprovalFragment
            )


            val fragmentManager = activity.supportFragmentManager
            // The dialog gets the form identifiers only through these arguments, so every key it
            // reads must be put here before show.
            val bundle = Bundle()
            bundle.putString(FR_ID, item.FR_ID)
            bundle.putString(FORMNO, item.form_NO)
            bundle.putString(FORMID, item.form_ID)
            bundle.putString(DATACOMPANY, item.comp)
            appovalAgreeFragment.arguments = bundle
            appovalAgreeFragment.show(fragmentManager, "AppovalAgreeFragment")

        }

        // Mirrors the agree flow with the deny dialog and the same four arguments, so both dialogs
        // identify the form the same way.
        viewHolder.itemView.deny_btn.setOnClickListener {

            val appovalDenyFragment = AppovalDenyFragment(
                waitApprovalNoticeListener,
                waitApprovalFragment
            )
            val fragmentManager = activity.supportFragmentManager
            val bundle = Bundle()
            bundle.putString(FR_ID, item.FR_ID)
            bundle.putString(FORMNO, item.form_NO)
            bundle.putString(FORMID, item.form_ID)
            bundle.putString(DATACOMPANY, item.comp)
            appovalDenyFragment.arguments = bundle
            appovalDenyFragment.show(fragmentManager, "AppovalDenyFragment")
        }
    }

}
