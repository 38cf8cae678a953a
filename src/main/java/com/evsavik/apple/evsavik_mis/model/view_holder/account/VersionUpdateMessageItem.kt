/*
 * Renders one version-update message as a numbered list row, with the number taken from the
 * adapter position rather than stored in the item.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.account

import android.content.Context
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.item_version_update_message.view.*

class VersionUpdateMessageItem(val context : Context, val item: String): Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // The position is zero-based, so the first row shows "1." and the third shows "3.".
        viewHolder.root.tv_order.text = "${position + 1}."
        viewHolder.root.tv_message.text=item

    }

    override fun getLayout(): Int {
        return R.layout.item_version_update_message
    }


}
