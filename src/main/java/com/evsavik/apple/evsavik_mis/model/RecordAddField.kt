/*
 * Adds a Groupie row that only inflates participant_row; its bind is empty, so everything shown
 * comes from the layout itself.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class RecordAddField() : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
    }

    override fun getLayout(): Int {
        return R.layout.participant_row
    }
}
