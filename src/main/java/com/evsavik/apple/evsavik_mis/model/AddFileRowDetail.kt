/*
 * Groupie row that shows a file's name and type in the add_file_row_2 layout. file and url are
 * kept on the item for later readers but are not bound to any view.
 */
package com.evsavik.apple.evsavik_mis.model

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

import java.io.File

class AddFileRowDetail (val fileName: String, val type: String, val file: File?, val url : String = "") : Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.file_name).text = fileName
        viewHolder.itemView.findViewById<TextView>(R.id.file_type).text = type
    }

    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.add_file_row_2
    }

}
