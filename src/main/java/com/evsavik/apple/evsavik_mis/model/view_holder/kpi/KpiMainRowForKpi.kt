package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

class KpiMainRowForKpi (val scope: String, val name:String) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        // On a parse failure neither text is set, so a recycled view can keep the previous row's
        // score and name.
        try{

            val scopeDouble = scope.toDouble()
            val value: String? = String.format("%.2f", scopeDouble)

            viewHolder.itemView.findViewById<TextView>(R.id.kpi_scope).text = value
            viewHolder.itemView.findViewById<TextView>(R.id.kpi_name_main).text = name

        }catch (ex: NumberFormatException) {
            ex.printStackTrace()
        }
    }


    override fun getLayout(): Int = com.evsavik.apple.evsavik_mis.R.layout.kpi_main_row
}
