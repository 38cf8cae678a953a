/*
 * Binds one grade band of a KPI stage table. The stage letter becomes a rating label from string
 * resources, the circle gets a background by letter group, and a threshold text is set. The band
 * marked for the current user also shows an employee photo, loaded with Glide from a URL built
 * from the item's fields.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiStage
import kotlinx.android.synthetic.main.kpi_sixth_row.view.*

class KpiStageRow(val item:MyKpiStage,val context: Context) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {


        // The letters A through F map to six rating strings, and any other stage gives an empty
        // label.
        var stageDetail = when (item.stage){
            "A" -> context.resources.getString(R.string.brilliant)
            "B" -> context.resources.getString(R.string.excellent)
            "C" -> context.resources.getString(R.string.good)
            "D" -> context.resources.getString(R.string.acceptable)
            "E" -> context.resources.getString(R.string.poor)
            "F" -> context.resources.getString(R.string.very_poor)
            else -> ""
        }
        viewHolder.itemView.kpi_stage_level.text = stageDetail
        viewHolder.itemView.stage_circle.text = item.stage
        // There is no else branch here, so an unknown stage leaves whatever background the view
        // already has.
        when (item.stage) {
            "C","D" ->{
                viewHolder.itemView.stage_circle.background = context.resources.getDrawable(R.drawable.stage_circle_o)
            }
            "A","B" -> {
                viewHolder.itemView.stage_circle.background = context.resources.getDrawable(R.drawable.stage_circle)
            }
            "E","F" -> {
                viewHolder.itemView.stage_circle.background = context.resources.getDrawable(R.drawable.stage_circle_r)
            }
        }
        // A shows ">=" with stdv_Max and F shows "<=" with stdv_Min. Every other stage, unknown
        // ones included, shows stdv_Max then stdv_Min joined by a tilde.
        when(item.stage){
            "F" -> {
                viewHolder.itemView.kpi_stage_desc.text = "<="+item.stdv_Min
            }
            "A" -> {
                viewHolder.itemView.kpi_stage_desc.text = ">="+item.stdv_Max
            }
            else ->{
                viewHolder.itemView.kpi_stage_desc.text = "${item.stdv_Max} ~ ${item.stdv_Min}"
            }
        }
        // Only the band the user is in ("v") shows their photo.
        viewHolder.itemView.stage_person.visibility = if (item.users == "v") View.VISIBLE else View.GONE
        if (item.users == "v"){
            // For users_no 123 this is imgURL followed by /EmpImg/123.jpg. If the load fails, the
            // default profile drawable is shown.
            val imgUrl = item.imgURL+"/EmpImg/"+item.users_no +".jpg"
            if (context.isValidContextForGlide()){
                Glide.with(context).load(imgUrl).error(context.resources.getDrawable(R.drawable.chat_profilepic_one)).into(viewHolder.itemView.stage_person)
            }
        }
    }
    override fun getLayout(): Int {
        return R.layout.kpi_sixth_row
    }
}
