/*
 * Groupie row that binds fileName and type into the same add_file_row_2 layout as
 * AddFileRowDetail, but takes a required url and no File.
 */
package com.evsavik.apple.evsavik_mis.model

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

class AddFileRowDetailInfo (val fileName: String, val type: String, val url: String
) : Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.file_name).text = fileName
        viewHolder.itemView.findViewById<TextView>(R.id.file_type).text = type
    }

    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.add_file_row_2
    }

}
