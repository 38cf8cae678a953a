/*
 * Binds one managed-project row: the manager's avatar, the project name, finished-over-total
 * progress, and a date or delay line. The status line and the side-bar colour both come from
 * updateStartStatus. That method reads proj_Status and the day counts that dayBetweenFromNow
 * returns for the planned end and start dates. Its return value becomes the project_tv text, and
 * as a side effect it resets and may recolour the side bar of the same row.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.dayBetweenFromNow
import com.evsavik.apple.evsavik_mis.extension.getReadableDayMonth
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ManagerList

import de.hdodenhof.circleimageview.CircleImageView

class ManageProjItem(val item: ManagerList, val context: Context) : Item<ViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.project_list_row_3
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // The avatar loads only when the context passes the Glide check; if the load fails, the
        // default profile drawable is shown.
        if (isValidContextForGlide(context)) {
            Glide.with(context)
                    .load(item.empImg)
                    .error(context.resources.getDrawable(R.drawable.chat_profilepic_one))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(com.evsavik.apple.R.id.circleImageView_avartar))
        }

        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.job_proj_item_name_tv).text = item.proj_Name
        // For example, cnt_Finish 3 and cnt_Total 10 give "3/10".
        val progress = item.cnt_Finish.toString() + "/" + item.cnt_Total.toString()
        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.job_proj_progress_tv).text = progress
        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.project_tv).text = updateStartStatus(item, viewHolder)
    }

    /**
     * Builds the status text from proj_Status and the days from now to the planned end and start
     * dates; only the red and orange side-bar cases colour the bar, which starts clear as the row
     * layout has it, since a recycled row may still hold another project's colour.
     */
    private fun updateStartStatus(item: ManagerList, viewHolder: ViewHolder): String {
        viewHolder.itemView.findViewById<View>(com.evsavik.apple.R.id.proj_side_bar).setBackgroundColor(Color.TRANSPARENT)
        val startFrom = context.resources.getString(R.string.start_from)
        val lateBy = context.getString(R.string.late_by)
        val day = context.getString(R.string.day)
        val onTime = context.getString(R.string.on_time)
        val earlyBy = context.getString(R.string.early_by)
        val existFor = context.getString(R.string.exist_for)
        val existDay = context.getString(R.string.exist_day)
        val delay = context.getString(R.string.delay)
        val delayStart = context.getString(R.string.delay_start)
        val daysNoStart = context.getString(R.string.days_no_start)
        // days comes from the planned end date and daysNostart from the planned start date; both
        // are computed before the status is checked.
        val days = dayBetweenFromNow(item.dateE_Prelim)
        val daysNostart = dayBetweenFromNow(item.dateS_Prelim)
        when (item.proj_Status) {
            "Running" -> {
                // A positive day count shows the planned start-to-end range; otherwise the delay
                // text shows the number of days late.
                return if (days > 0) {
                    getReadableDayMonth(item.dateS_Prelim) + " - " + getReadableDayMonth(item.dateE_Prelim)
                } else {
                    viewHolder.itemView.findViewById<View>(com.evsavik.apple.R.id.proj_side_bar).setBackgroundColor(Color.parseColor("#F86c69"))
                    delay + (-days) + day
                }
            }
            "Finish" -> {
                // Finished projects use the same range-or-delay text as running ones but never
                // colour the side bar.
                return if (days > 0) {
                    getReadableDayMonth(item.dateS_Prelim) + " - " + getReadableDayMonth(item.dateE_Prelim)
                } else
                    delay + (-days) + day
            }
            "UnRun" -> {
                // Only an unstarted project with a positive start count gets the orange bar and
                // the delayed-start text; a count of 4 gives delayStart, then 4, then daysNoStart.
                // Otherwise it falls through to the shared return at the end.
                if (daysNostart > 0) {
                    viewHolder.itemView.findViewById<View>(com.evsavik.apple.R.id.proj_side_bar).setBackgroundColor(Color.parseColor("#FFC49C"))
                    return delayStart + daysNostart + daysNoStart
                }
            }
            "Interrupt" -> {
                // Interrupted projects follow the same rule as finished ones and leave the side
                // bar clear.
                return if (days > 0) {
                    getReadableDayMonth(item.dateS_Prelim) + " - " + getReadableDayMonth(item.dateE_Prelim)
                } else {
                    delay + (-days) + day
                }
            }
        }
        // Reached for any unlisted status and for UnRun with a start count of zero or less. Days
        // of -3 give delay, then 3, then day; days of 0 also take the delay branch and show 0.
        return if (days > 0) {
            getReadableDayMonth(item.dateS_Prelim) + " - " + getReadableDayMonth(item.dateE_Prelim)
        } else {
            delay + (-days) + day
        }
    }
}
