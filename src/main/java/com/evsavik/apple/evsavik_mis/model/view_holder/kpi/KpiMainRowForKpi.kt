/*
 * Binds a KPI summary row with a name and score supplied by the caller, using the kpi_main_row
 * layout that KpiMainRow also uses.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

class KpiMainRowForKpi (val scope: String, val name:String) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        // The name is always set; on a parse failure the score shows the raw string instead.
        viewHolder.itemView.findViewById<TextView>(R.id.kpi_name_main).text = name
        try{

            val scopeDouble = scope.toDouble()
            // For example "7" becomes "7.00" and "83.456" becomes "83.46".
            val value: String? = String.format("%.2f", scopeDouble)

            viewHolder.itemView.findViewById<TextView>(R.id.kpi_scope).text = value

        }catch (ex: NumberFormatException) {
            ex.printStackTrace()
            viewHolder.itemView.findViewById<TextView>(R.id.kpi_scope).text = scope
        }
    }


    override fun getLayout(): Int = com.evsavik.apple.evsavik_mis.R.layout.kpi_main_row
}
