/*
 * Static Groupie row that inflates work_display_row; bind sets nothing, so the layout alone
 * decides what appears.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class DisplayCompleteItem : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
    }

    override fun getLayout(): Int {
        return R.layout.work_display_row
    }

}
