/*
 * Placeholder row for an empty project-activity list. It reuses the layout of a real project
 * activity row.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.project_nav_item_row.view.*

class NullProjectActiveItem(
    val context: Context
) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Title and content both get the same no-activity string resource, so the row shows the
        // message twice.
        viewHolder.itemView.title_tv.text = context.resources.getString(R.string.no_prorject_activity)
        viewHolder.itemView.content_tv.text = context.resources.getString(R.string.no_prorject_activity)
    }

    override fun getLayout(): Int {
        return R.layout.project_nav_item_row
    }


}
