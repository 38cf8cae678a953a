/*
 * Fills one work-list row with the job name, its preliminary date range, a whole-number progress
 * percentage, and a progress bar tinted by the end date.
 */
package com.evsavik.apple.evsavik_mis.model

import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.ProgressBar
import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.extension.dayBetweenFromNowColor
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList

class JobWorkListItem(val item: JobList): Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.findViewById<TextView>(R.id.joblist_item_name_tv).text = item.item_Name

        // Both dates are parsed as yyyy/MM/dd and reformatted as M/d, which drops the year and the
        // leading zeros.
        val dateS = dateFormateTransfer(item.dateS_Prelim, "yyyy/MM/dd", "M/d")
        val dateE = dateFormateTransfer(item.dateE_Prelim, "yyyy/MM/dd", "M/d")
        // Keeps only the integer part, e.g. "72.5" becomes "72"; the toInt below throws
        // NumberFormatException if that part is empty or not a number.
        val progressPercentStr = item.job_Progress.split(".")[0]

        viewHolder.itemView.findViewById<TextView>(R.id.joblist_date_tv).text = "$dateS - $dateE"
        viewHolder.itemView.findViewById<TextView>(R.id.joblist_percentage_tv).text = "$progressPercentStr %"

        viewHolder.itemView.findViewById<ProgressBar>(R.id.joblist_progressBar).progress = progressPercentStr.toInt()
        // A negative dayBetweenFromNowColor result picks the first tint and anything else picks
        // the second; both branches set a filter, so a reused bar never keeps the previous row's
        // color.
        if (item.dateE_Prelim.dayBetweenFromNowColor() < 0) {
            viewHolder.itemView.findViewById<ProgressBar>(R.id.joblist_progressBar).progressDrawable.setColorFilter(Color.parseColor("#F86C69"), PorterDuff.Mode.SRC_IN)
        } else {
            viewHolder.itemView.findViewById<ProgressBar>(R.id.joblist_progressBar).progressDrawable.setColorFilter(Color.parseColor("#67CCD6"), PorterDuff.Mode.SRC_IN)
        }
    }

    override fun getLayout() = com.evsavik.apple.evsavik_mis.R.layout.my_progress_row_worklist
}
