/*
 * Selectable type row. When the selected flag is set, the row shows the check icon and white text.
 * Otherwise it hides the icon and uses the dimmer unselected text color.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.approved

import android.graphics.Color
import android.view.View
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.catalog_row_2.view.*

class FormTypeItem(val item: String, var isSelected: Boolean, val parent: String): Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.cata_itemType.text = item
        // GONE rather than INVISIBLE means the unselected icon takes up no space in the row.
        viewHolder.itemView.check_iv.visibility = if (isSelected) View.VISIBLE else View.GONE
        if (isSelected){
            viewHolder.itemView.cata_itemType.setTextColor(Color.WHITE)
        }else{
            viewHolder.itemView.cata_itemType.setTextColor(Color.parseColor("#88FFFFFF"))
        }
    }

    override fun getLayout(): Int {
        return R.layout.catalog_row_2
    }


}
