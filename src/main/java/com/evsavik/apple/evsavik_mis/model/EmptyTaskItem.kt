/*
 * Groupie row that puts the given message into null_task_row_item_tv of the null_task_list layout.
 * The view id comes from com.evsavik.apple.R, and the layout comes from the evsavik_mis R.
 */
package com.evsavik.apple.evsavik_mis.model

import android.widget.TextView
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

class EmptyTaskItem(val message: String) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.null_task_row_item_tv).text = message
    }

    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.null_task_list
    }

}
