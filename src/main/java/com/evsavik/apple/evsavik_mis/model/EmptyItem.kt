/*
 * Static Groupie row that inflates my_progress_row_item_emptylist; bind sets nothing, so every
 * instance looks the same.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class EmptyItem : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
    }

    override fun getLayout(): Int {
        return R.layout.my_progress_row_item_emptylist
    }

}
