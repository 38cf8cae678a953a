/*
 * Fixed Groupie row that inflates search_no_record_row and binds no data, so it always looks the
 * same.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class SearchNoResult:Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
    }

    override fun getLayout(): Int {
        return R.layout.search_no_record_row
    }
}
