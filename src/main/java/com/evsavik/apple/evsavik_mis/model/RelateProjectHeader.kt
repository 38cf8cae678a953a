/*
 * Groupie row that writes one header string into the project_header view of
 * project_list_row_header. It sets the text on each bind, so a recycled view shows this header.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.project_list_row_header.view.*

class RelateProjectHeader(val headerName: String): Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.project_header.text = headerName
    }

    override fun getLayout(): Int {
        return R.layout.project_list_row_header
    }
}
