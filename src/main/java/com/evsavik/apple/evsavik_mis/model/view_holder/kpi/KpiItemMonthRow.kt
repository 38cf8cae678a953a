/*
 * Binds one monthly KPI item: its description, a percentage rate, and a score whose band sets the
 * card colour.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.graphics.Color
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiData

class KpiItemMonthRow(val item: MyKpiData) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.findViewById<TextView>(R.id.kpi_item_name).text = item.KPI_Desc

        // The rate label comes from percentOf, while the colour and the score come from getValue;
        // both are scaled by 100, so 0.4567 shows as "45.67%".
        val value10 =item.percentOf.toDouble() *100
        val value = String.format("%.2f", value10)

        viewHolder.itemView.findViewById<TextView>(R.id.kpi_item_rate).text = "$value%"


        val value100 =item.getValue.toDouble() *100

        // getValue 0.55 scales to 55.0, which selects the middle colour and shows the score text
        // "55.00".
        if (value100 >= 70 ){

            viewHolder.itemView.findViewById<CardView>(R.id.kpi_card_view_month_view).setCardBackgroundColor(Color.parseColor("#67CCD6"))

        }
        else if (value100 >=40 && value100 <70){

            viewHolder.itemView.findViewById<CardView>(R.id.kpi_card_view_month_view).setCardBackgroundColor(Color.parseColor("#FFB079"))

        }
        else if (value100 <40){

            viewHolder.itemView.findViewById<CardView>(R.id.kpi_card_view_month_view).setCardBackgroundColor(Color.parseColor("#F86C69"))

        }


        val scope = String.format("%.2f", value100)

        viewHolder.itemView.findViewById<TextView>(R.id.kpi_scope).text = scope


    }

    override fun getLayout(): Int = com.evsavik.apple.evsavik_mis.R.layout.kpi_fifth_row
}
