/*
 * Renders a read-only task notice row showing the project, item, notify text, avatar and record
 * time. The avatar is loaded with Glide using the shared request options. That load happens only
 * when isValidContextForGlide accepts the stored context, and otherwise the image view is not
 * touched in this bind. The record time is converted from the 12-hour server form to a short
 * month/day form.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.extension.getRequestOptions
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.NoticeList

import kotlinx.android.synthetic.main.task_notice_row.view.*

class NoticeListItem(val item: NoticeList,
                     val context: Context): Item<ViewHolder>() {

    override fun getLayout(): Int {
        return R.layout.task_notice_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.task_row_project_tv.text = item.proj_Name
        viewHolder.itemView.task_row_item_tv.text = item.item_Name
        viewHolder.itemView.task_row_content_tv.text = item.notifyContext

        // avatar process
        if(context.isValidContextForGlide()) {
            // The item's empImg is loaded into the avatar view using the options from
            // getRequestOptions.
            Glide.with(context)
                .load(item.empImg)
                .apply(getRequestOptions())
                .into(viewHolder.itemView.task_row_avatar)
        }

        viewHolder.itemView.task_row_time_tv.text = item.recordDate.dateFormateTransfer("MM/dd/yyyy hh:mm:ss a","M/d HH:mm")

    }

}
