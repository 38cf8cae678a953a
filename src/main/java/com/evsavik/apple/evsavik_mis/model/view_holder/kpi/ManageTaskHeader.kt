/*
 * Shows a section header row in the project task list, writing the given title into the header
 * text view on each bind.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

class ManageTaskHeader (val title :String) : Item<ViewHolder>() {
    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.project_row_header_2
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.project_header_2).text = title
    }
}
