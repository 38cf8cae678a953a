/*
 * Shows a fixed layout with no bound data; bind is empty, so every instance renders identically.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.document

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class FileNullItem : Item<ViewHolder>() {

    override fun getLayout() = R.layout.file_list_null_layout

    override fun bind(viewHolder: ViewHolder, position: Int) {
    }


}
