/*
 * Row for a generic notice that shows its subject, content and creation time on the other-notice
 * layout.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.model.data.evsavik.OtherNotice
import kotlinx.android.synthetic.main.other_notice_row.view.*

class OtherNoticeItem(
    val item: OtherNotice
) :  Item<ViewHolder>(){

    override fun bind(viewHolder: ViewHolder, position: Int) {
        with(viewHolder.itemView){
            task_row_project_tv.text =  item.notifySubject
            task_row_item_tv.text = item.notifyContext
            // createdDate is parsed as a 12-hour clock with an AM/PM marker and shown in 24-hour
            // form, so 03 PM becomes 15.
            other_notice_time.text = item.createdDate.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a","M/d HH:mm")
        }
    }

    override fun getLayout(): Int {
        return R.layout.other_notice_row
    }
}
