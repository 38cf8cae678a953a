/*
 * Renders one project job as a Groupie list row. bind fills the task_notice_row_3 layout from a
 * ProjectJobData and the Context passed in, and getLayout tells the adapter which layout to
 * inflate. The row text depends on proj_Status. Each named status puts the responsible account and
 * a status string in front of the preliminary start and end dates, while any other status shows
 * only the dates. Only the Finish and fallback paths show the progress bar and percentage, so
 * every branch sets visibility explicitly for rows the adapter reuses.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.dayBetweenFromNowColor
import com.evsavik.apple.evsavik_mis.extension.getReadableMonthDate
import com.evsavik.apple.evsavik_mis.extension.getRequestOptions
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectJobData

import kotlinx.android.synthetic.main.task_notice_row_3.view.*

class ProjectJobDataItem(val item: ProjectJobData, val context: Context) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {

        val empImg = item.empImg
        // The avatar is loaded only when isValidContextForGlide accepts the context; otherwise the
        // image view is not touched during this bind.
        if (context.isValidContextForGlide())
            Glide.with(context).load(empImg).apply(getRequestOptions()).into(viewHolder.itemView.avatar_proj_job)



        viewHolder.itemView.title_project_job_tv.text = item.item_Name
        // Matching is exact and case-sensitive on the status string, so a value such as "finish"
        // or any unlisted code falls through to the else branch.
        when (item.proj_Status) {
            "Temp" -> {
                // The text is the account, a space and the status string, then a newline and the
                // start and end dates joined by a hyphen; the other named branches differ only in
                // the status string.
                viewHolder.itemView.date_project_job_tv.text =
                        item.response_Account + " " + context.resources.getString(R.string.project_not_create_yet) +
                                "\n" + getReadableMonthDate(item.dateS_Prelim) + "-" + getReadableMonthDate(item.dateE_Prelim)
                // Progress is hidden here and shown again in the Finish and fallback branches.
                // Setting it both ways matters because a recycled row may arrive in the other
                // state.
                viewHolder.itemView.progressBar_project_job.visibility = View.GONE
                viewHolder.itemView.percentage_project_job_tv.visibility = View.GONE
            }
            "Wait" -> {
                viewHolder.itemView.date_project_job_tv.text =
                        item.response_Account + " " + context.resources.getString(R.string.not_accept_job_yet) +
                                "\n" + getReadableMonthDate(item.dateS_Prelim) + "-" + getReadableMonthDate(item.dateE_Prelim)
                viewHolder.itemView.progressBar_project_job.visibility = View.GONE
                viewHolder.itemView.percentage_project_job_tv.visibility = View.GONE
            }
            "Reject" -> {
                viewHolder.itemView.date_project_job_tv.text =
                        item.response_Account + " " + context.resources.getString(R.string.work_rejected) +
                                "\n" + getReadableMonthDate(item.dateS_Prelim) + "-" + getReadableMonthDate(item.dateE_Prelim)
                viewHolder.itemView.progressBar_project_job.visibility = View.GONE
                viewHolder.itemView.percentage_project_job_tv.visibility = View.GONE
            }
            "Confirm" -> {
                viewHolder.itemView.date_project_job_tv.text =
                        item.response_Account + " " + context.resources.getString(R.string.work_accepted) +
                                "\n" + getReadableMonthDate(item.dateS_Prelim) + "-" + getReadableMonthDate(item.dateE_Prelim)
                viewHolder.itemView.progressBar_project_job.visibility = View.GONE
                viewHolder.itemView.percentage_project_job_tv.visibility = View.GONE

            }
            "Interrupt" -> {
                viewHolder.itemView.date_project_job_tv.text =
                        item.response_Account + " " + context.resources.getString(R.string.work_pending) +
                                "\n" + getReadableMonthDate(item.dateS_Prelim) + "-" + getReadableMonthDate(item.dateE_Prelim)
                viewHolder.itemView.progressBar_project_job.visibility = View.GONE
                viewHolder.itemView.percentage_project_job_tv.visibility = View.GONE
            }
            "Finish" -> {
                viewHolder.itemView.date_project_job_tv.text = item.response_Account + " " + context.resources.getString(R.string.work_completed) +
                        "\n" + getReadableMonthDate(item.dateS_Prelim) + "-" + getReadableMonthDate(item.dateE_Prelim)
                viewHolder.itemView.progressBar_project_job.visibility = View.VISIBLE
                viewHolder.itemView.percentage_project_job_tv.visibility = View.VISIBLE
                // The progress value is converted to a Double and then truncated toward zero, so
                // 45.8 gives 45 on the bar and "45%" in the label.
                viewHolder.itemView.progressBar_project_job.progress = item.job_Progress.toDouble().toInt()
                viewHolder.itemView.percentage_project_job_tv.text = item.job_Progress.toDouble().toInt().toString() + "%"
                // A finished job always gets this fixed tint, whatever its dates are.
                viewHolder.itemView.progressBar_project_job.progressDrawable.setColorFilter(Color.parseColor("#67CCD6"), PorterDuff.Mode.SRC_IN)
            }

            else -> {
                // This is the fallback for every other status: there is no account or status text,
                // only the date range, and progress is shown.
                viewHolder.itemView.date_project_job_tv.text =
                        getReadableMonthDate(item.dateS_Prelim) + "-" + getReadableMonthDate(item.dateE_Prelim)
                viewHolder.itemView.progressBar_project_job.visibility = View.VISIBLE
                viewHolder.itemView.percentage_project_job_tv.visibility = View.VISIBLE
                viewHolder.itemView.progressBar_project_job.progress = item.job_Progress.toDouble().toInt()
                viewHolder.itemView.percentage_project_job_tv.text = item.job_Progress.toDouble().toInt().toString() + "%"
                // The tint depends on dayBetweenFromNowColor for the preliminary end date. A
                // negative result picks the first colour; zero or more picks the same colour the
                // Finish branch uses.
                if (dayBetweenFromNowColor(item.dateE_Prelim) < 0) {
                    viewHolder.itemView.progressBar_project_job.progressDrawable.setColorFilter(Color.parseColor("#F86C69"), PorterDuff.Mode.SRC_IN)
                } else {
                    viewHolder.itemView.progressBar_project_job.progressDrawable.setColorFilter(Color.parseColor("#67CCD6"), PorterDuff.Mode.SRC_IN)

                }
            }

        }
    }

    // Groupie inflates this layout for the row before bind is called.
    override fun getLayout(): Int {
        return R.layout.task_notice_row_3
    }
}
