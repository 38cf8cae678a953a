/*
 * Groupie row that writes a DiscountInner's dataItem into item_name. The view id resolves through
 * com.evsavik.apple.R, and the walfare_item_outter layout resolves through the evsavik_mis R.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import android.widget.TextView
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DiscountInner

class DiscountOutterName( val item: DiscountInner, val context: Context) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.item_name).text = item.dataItem
    }

    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.walfare_item_outter
    }
}
