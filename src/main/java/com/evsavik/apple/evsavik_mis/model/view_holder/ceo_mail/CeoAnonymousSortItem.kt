/*
 * Renders one sort option as a row: its title, plus a marker shown only while selected is true.
 * Clicking the row sets selected and hands the title to the listener.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.ceo_mail

import android.view.View
import android.widget.TextView
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

class CeoAnonymousSortItem(val listener: ItemSelectedListener, val title: String) : Item<ViewHolder>()  {
    var selected : Boolean = false

    interface ItemSelectedListener {
        fun onCeoSortItemSelected(title: String)
    }

    override fun getLayout() = com.evsavik.apple.evsavik_mis.R.layout.item_ceo_sort_type

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.rootView.setOnClickListener {
            // The marker only changes the next time bind runs; setting the flag here does not
            // redraw the row by itself.
            selected = true
            listener.onCeoSortItemSelected(title)

        }

        viewHolder.itemView.findViewById<TextView>(R.id.tv_title).text = title

        viewHolder.itemView.findViewById<TextView>(R.id.tv_selected).visibility = if (selected) View.VISIBLE else View.GONE


    }


}
