/*
 * Binds one MeetingJobData record into a Groupie row: getLayout names the row layout and bind
 * fills it in. bind loads the employee avatar through Glide, sets the item name, then branches on
 * proj_Status. Reject, Confirm, Temp and Wait show response_Account plus a localized status phrase
 * and hide the progress widgets. Finish and every other status show the progress bar and
 * percentage. Any other status also shows the planned date range and colors the bar by the planned
 * end date.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.dayBetweenFromNowColor
import com.evsavik.apple.evsavik_mis.extension.getReadableMonthDate
import com.evsavik.apple.evsavik_mis.extension.getRequestOptions
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingJobData

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The context serves both the Glide request and the status string lookups in bind.
 */
class MeetingJobDataItem (
    val item: MeetingJobData,
    val context: Context
): Item<ViewHolder>() {
    /**
     * Groupie inflates the returned layout for each row, and bind looks up the avatar, title,
     * date, progress bar and percentage views in it by id.
     */
    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.task_notice_row_3
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        var imgUrl = item.empImg

        // The Glide load runs only when isValidContextForGlide accepts the context; otherwise this
        // bind leaves the avatar view unchanged.
        if (context.isValidContextForGlide()) {

            Glide.with(context)
                .load(imgUrl)
                .apply(getRequestOptions())
                .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.avatar_proj_job))
        }

        viewHolder.itemView.findViewById<TextView>(R.id.title_project_job_tv).text = item.item_Name

        // Rows are recycled, so every branch sets the visibility of both progress widgets itself.
        // Without this, a row first bound as Finish and later as Reject would keep its bar.
        when(item.proj_Status){
            "Reject"->{
                // The date view is reused for a status message: response_Account, a space, then
                // the localized phrase for the status.
                viewHolder.itemView.findViewById<TextView>(R.id.date_project_job_tv).text = item.response_Account + " " + context!!.resources.getString(com.evsavik.apple.evsavik_mis.R.string.work_rejected)
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).visibility = View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.percentage_project_job_tv).visibility = View.GONE
            }
            "Confirm"->{
                viewHolder.itemView.findViewById<TextView>(R.id.date_project_job_tv).text = item.response_Account + " " + context!!.resources.getString(com.evsavik.apple.evsavik_mis.R.string.work_accepted)
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).visibility = View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.percentage_project_job_tv).visibility = View.GONE
            }
            "Temp"->{
                viewHolder.itemView.findViewById<TextView>(R.id.date_project_job_tv).text = item.response_Account + " " + context!!.resources.getString(com.evsavik.apple.evsavik_mis.R.string.project_not_create_yet)
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).visibility = View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.percentage_project_job_tv).visibility = View.GONE
            }
            "Wait"->{
                viewHolder.itemView.findViewById<TextView>(R.id.date_project_job_tv).text = item.response_Account + " " + context!!.resources.getString(com.evsavik.apple.evsavik_mis.R.string.not_accept_job_yet)
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).visibility = View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.percentage_project_job_tv).visibility = View.GONE
            }
            "Finish"->{
                viewHolder.itemView.findViewById<TextView>(R.id.date_project_job_tv).text = item.response_Account + " " + context!!.resources.getString(com.evsavik.apple.evsavik_mis.R.string.work_completed)
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.percentage_project_job_tv).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).progress = item.job_Progress.toDouble().toInt()
                viewHolder.itemView.findViewById<TextView>(R.id.percentage_project_job_tv).text = item.job_Progress.toDouble().toInt().toString() + "%"
                // The filter is set explicitly because a recycled row's progress drawable may
                // still carry the overdue color from an earlier bind.
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).progressDrawable.setColorFilter(
                    Color.parseColor("#67CCD6"), PorterDuff.Mode.SRC_IN)
            }
            else->{
                // For statuses outside the named cases, the date view shows the planned start and
                // end dates, each formatted by getReadableMonthDate and joined by a hyphen.
                viewHolder.itemView.findViewById<TextView>(R.id.date_project_job_tv).text = item.dateS_Prelim.getReadableMonthDate() + "-" + item.dateE_Prelim.getReadableMonthDate()
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.percentage_project_job_tv).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).progress = item.job_Progress.toDouble().toInt()
                viewHolder.itemView.findViewById<TextView>(R.id.percentage_project_job_tv).text = item.job_Progress.toDouble().toInt().toString() + "%"

                // Overdue jobs get a red progress bar
                if(dayBetweenFromNowColor(item.dateE_Prelim)<0){
                    // Reached only when dayBetweenFromNowColor returns a negative value for
                    // dateE_Prelim; zero or any positive result takes the else branch below.
                    viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).progressDrawable.setColorFilter(
                        Color.parseColor("#F86C69"), PorterDuff.Mode.SRC_IN)
                }else
                    viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).progressDrawable.setColorFilter(
                        Color.parseColor("#67CCD6"), PorterDuff.Mode.SRC_IN)

                if (item.proj_Status == "Finish"){
                    viewHolder.itemView.findViewById<ProgressBar>(R.id.progressBar_project_job).progressDrawable.setColorFilter(
                        Color.parseColor("#67CCD6"), PorterDuff.Mode.SRC_IN)
                }
            }
        }

    }



}
