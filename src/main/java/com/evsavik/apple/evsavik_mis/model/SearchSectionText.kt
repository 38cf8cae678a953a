/*
 * Groupie row that writes a fixed caption string into section_text of search_section_row.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.search_section_row.view.*

class SearchSectionText(val text: String): Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Setting the text on each bind keeps recycled views in step with this row's caption.
        viewHolder.itemView.section_text.text = text
    }

    override fun getLayout(): Int {
        return R.layout.search_section_row
    }
}
