/*
 * Binds one ManageTaskList record into a Groupie list row that uses the task_notice_row_3 layout.
 * bind loads the employee image with Glide only when isValidContextForGlide accepts the stored
 * context, and falls back to a local drawable if the load fails. It then fills the title, the
 * percentage label and the progress bar from Job_Progress, and the date text from
 * updateStartStatus. The row keeps the Context it was built with and reads all of its strings from
 * it during binding.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.content.Context

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.dayBetweenFromNow
import com.evsavik.apple.evsavik_mis.extension.getReadableDayMonth
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ManageTaskList

import kotlinx.android.synthetic.main.task_notice_row_3.view.*

class ManageTaskItem(val item: ManageTaskList, val context: Context) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {

        if (isValidContextForGlide(context)){
        Glide.with(context).load(item.empImg).error(
            context.resources.getDrawable(R.drawable.chat_profilepic_one)
        ).into( viewHolder.itemView.avatar_proj_job)}

        viewHolder.itemView.title_project_job_tv.text =item.item_Name
        // Any exception while converting Job_Progress yields 0.0, so a value such as "abc" shows
        // 0% and an empty bar. The value "45.7" becomes 45.7, which toInt truncates to 45, so the
        // label shows "45%" and the bar is set to 45.
        val process= try
            { item.job_Progress.toDouble() }
        catch (e:Exception){ 0.0 }
        viewHolder.itemView.percentage_project_job_tv.text ="${process.toInt()}%"
        viewHolder.itemView.progressBar_project_job.progress =process.toInt()
        viewHolder.itemView.date_project_job_tv.text =updateStartStatus(item)

    }

    // The returned text is only the preliminary start and end dates, each formatted by
    // getReadableDayMonth and joined by " - ".
    private fun updateStartStatus(item: ManageTaskList): String {
        val start_from = context.resources.getString(R.string.start_from)


        val late = context.getString(R.string.late_by)
        val lateday = context.getString(R.string.day)
        val onTime = context.getString(R.string.on_time)
        val erly = context.getString(R.string.early_by)


        val esr = context.getString(R.string.exist_for)
        val day = context.getString(R.string.exist_day)


        val latestart = context.getString(R.string.delay)
        val lateStartAfter = context.getString(R.string.delay_start)
        val dayafter = context.getString(R.string.days_no_start)


        val rslt = dayBetweenFromNow(item.dateE_Prelim)
        val startFrom = dayBetweenFromNow(item.dateS_Prelim)

        return "${getReadableDayMonth(item.dateS_Prelim)} - ${getReadableDayMonth(item.dateE_Prelim)}"

    }

    // Groupie inflates this layout for the row, and bind reaches its views through the synthetic
    // imports for the same layout.
    override
    fun getLayout(): Int {
        return R.layout.task_notice_row_3
    }

}
