/*
 * Tab row item whose look depends on two mutable fields. The selected flag picks the text and
 * background colors, and a positive count is appended to the label. Callers change selection with
 * the two methods below and set the count with updateNumber. Only onSelected and updateNumber
 * request a redraw through notifyChanged.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.approved

import android.graphics.Color
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.catalog_row.view.*

class FormTabItem(val item: String, var isSelected: Boolean, var seletedNumber : Int): Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.cata_tab.text = item
        if (isSelected){
            viewHolder.itemView.cata_tab.setTextColor(Color.WHITE)
            viewHolder.itemView.cata_tab.setBackgroundColor(Color.parseColor("#213B69"))
        }else{
            viewHolder.itemView.cata_tab.setTextColor(Color.parseColor("#88FFFFFF"))
            viewHolder.itemView.cata_tab.setBackgroundColor(Color.parseColor("#132951"))
        }

        // A count of 3 on label A shows "A(3)". Zero or a negative count shows the bare label,
        // which replaces the text set at the start of bind.
        if (seletedNumber > 0){
            viewHolder.itemView.cata_tab.text = "$item(${seletedNumber})"
        }else{
            viewHolder.itemView.cata_tab.text = item
        }
    }

    override fun getLayout(): Int {
        return R.layout.catalog_row
    }

    // Clears the flag without a redraw, so the row keeps its selected colors until it is bound
    // again.
    fun removeSelectedWithoutNotify(){
        isSelected = false
    }
    fun onSelected(){
        isSelected = true
        notifyChanged()
    }

    fun updateNumber(number:Int){
        seletedNumber = number
        notifyChanged()
    }
}
