/*
 * Shows one job project row with its name, a finished-over-total count, and a status marker that
 * appears only for projects whose status is Temp.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList

class JobProjListItem(val item: JobList, val context: Context) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.findViewById<TextView>(R.id.job_proj_item_name_tv).text = item.item_Name
        // Renders the counts as finished/total, e.g. cnt_Finish 3 and cnt_Total 10 give "3/10".
        viewHolder.itemView.findViewById<TextView>(R.id.job_proj_progress_tv).text = "${item.cnt_Finish}/${item.cnt_Total}"

        // This is an exact, case-sensitive match; the else branch hides the icon and empties the
        // text, so a recycled row that showed Temp does not keep it.
        if(item.proj_Status == "Temp"){
            viewHolder.itemView.findViewById<ImageView>(R.id.proj_status_imageview).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.proj_status).text = context.resources.getString(com.evsavik.apple.evsavik_mis.R.string.not_create_yet)
        }else{
            viewHolder.itemView.findViewById<ImageView>(R.id.proj_status_imageview).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.proj_status).text = ""

        }

    }

    override fun getLayout() = com.evsavik.apple.evsavik_mis.R.layout.my_progress_row_proj_list
}
