/*
 * Binds one FormData approval record into a row: status text and icon, two formatted dates, title,
 * applicant and context. Both dates are parsed with the same fixed input pattern. The output
 * pattern depends on the user's saved language, which is read at bind time.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.approved

import android.content.Context
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook.get_mainActivity
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.model.data.evsavik.FormData
import kotlinx.android.synthetic.main.approved_record_row.view.*

class GroupieApprovedItem( val item: FormData, val context: Context) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Only an exact "Approve" status counts as approved. Any other value gets the reject text
        // here and the close icon below.
        viewHolder.itemView.authorize_tv.text =
             if (item.sign_Status == "Approve") context.resources.getString(R.string.approved) else
            context.resources.getString(R.string.reject)

        if (item.sign_Status == "Approve") viewHolder.itemView.authorize_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_black_24dp,0,0,0)
        else viewHolder.itemView.authorize_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_white_24dp,0,0,0)

        // Reads the saved language on every bind, and uses the main activity for this rather than
        // the item's own context.
        val  isAppLanguage =UserDataManager(get_mainActivity()).readUserLanguage("Language");

        var fromdate = item.createdDate.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a", "y年M月d日")
        var todate  =  item.apply_Date.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a", "M月d日 HH:mm")
        // Only "en" switches both dates to slash patterns. Any other language keeps the default
        // patterns above, so English rows format each date twice.
        if (isAppLanguage == "en") {
            fromdate = item.createdDate.dateFormateTransfer(
                "MM/dd/yyyy hh:mm:ss a",
                "y/M/d"
            )
            todate  = item.apply_Date.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a", "M/d HH:mm")
        }
        viewHolder.itemView.date_tv.text = fromdate
        viewHolder.itemView.cdate_tv.text = todate
        viewHolder.itemView.title_tv.text = item.form_Name
        viewHolder.itemView.name_tv.text = item.applicant
        viewHolder.itemView.context_tv.text = item.context

    }

    override fun getLayout(): Int {
        return R.layout.approved_record_row
    }
}
