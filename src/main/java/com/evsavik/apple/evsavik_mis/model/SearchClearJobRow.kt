/*
 * Fixed Groupie row that inflates search_clear_all_row; bind sets nothing, so the row shows its
 * layout unchanged.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class SearchClearJobRow:Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
    }

    override fun getLayout(): Int {
        return R.layout.search_clear_all_row
    }
}
