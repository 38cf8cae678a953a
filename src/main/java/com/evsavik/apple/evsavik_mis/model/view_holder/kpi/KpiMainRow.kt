/*
 * Binds the summary KPI row: the given score to two decimals, or the no_data string if it is not a
 * number, next to the current employee's name.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

class KpiMainRow(private val scope: String) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        val noData = viewHolder.itemView.resources.getString(R.string.no_data)


      val  value: String?  = try {
            val scopeDouble = scope.toDouble()
            // For example "83.456" becomes "83.46"; the format follows the default locale.
            String.format("%.2f", scopeDouble)


        } catch (ex: NumberFormatException) {
          ex.printStackTrace()
            noData
        }

        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.kpi_scope).text = value

        // The name is read from MainActivity's shared currentEmployeeProfile, not from this item's
        // arguments.
        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.kpi_name_main).text = MainActivity.currentEmployeeProfile.user_name

    }

    override fun getLayout(): Int = R.layout.kpi_main_row
}
