package com.evsavik.apple.evsavik_mis.model

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

import java.io.File

/**
 * Row showing only the file name; file and url are carried for the code that uses the row.
 */
class AddFileRow(val fileName: String, val file: File?, val url : String = "") : Item<ViewHolder>() {

    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.add_file_row_1
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // This id comes from the com.evsavik.apple R class, while the layout comes from the
        // evsavik_mis R class.
        viewHolder.itemView.findViewById<TextView>(R.id.type_tv).text = fileName
    }

}
