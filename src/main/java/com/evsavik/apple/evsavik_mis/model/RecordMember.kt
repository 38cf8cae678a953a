/*
 * Groupie list row that binds a member's name and status strings to two text views in
 * participant_row_3.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.participant_row_3.view.*

class RecordMember(val name:String, val status:String):Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Both views are set on every bind because Groupie recycles views, so a reused row never
        // keeps another member's text.
        viewHolder.itemView.member1_tv.text = name
        viewHolder.itemView.member1_status.text = status
    }

    override fun getLayout(): Int {
        return R.layout.participant_row_3
    }
}
