/*
 * Shows a KPI score header row, with the score string rounded to two decimal places.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

class KpiTitleRow(private val scope: String) : Item<ViewHolder>() {
    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.kpi_fourth_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // "3.14159" becomes "3.14". A non-numeric string throws NumberFormatException, and the
        // default locale decides the decimal separator.
        val value = String.format("%.2f", scope.toDouble())
        viewHolder.itemView.findViewById<TextView>(R.id.kpi_scope).text = value
    }

}
