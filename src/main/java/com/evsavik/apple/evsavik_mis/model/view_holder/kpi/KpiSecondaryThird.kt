/*
 * Binds a third-level KPI row that shows a weight next to the unit and the two-decimal value. The
 * progress bar gets a tint by value band and then an animated fill from zero. The animation
 * restarts each time the row is bound.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.kpi_third_row.view.*

class KpiSecondaryThird(val unit: String, val weight: String, val value: Double) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {

        val value2 = String.format("%.2f", value)
        viewHolder.itemView.kpi_time_unit_third.text = unit
        // The weight is shown as given with a percent sign appended, so "25" displays as 25%. It
        // takes no part in the tint or the bar.
        viewHolder.itemView.weight.text = "$weight%"
        viewHolder.itemView.kpi_percentage_third.text = value2
        // There are three bands, tested in order: 70 or more, then 40 up to under 70, then
        // everything else, including NaN.
        if (value >= 70) {
            viewHolder.itemView.progressBar_kpi_third.progressDrawable.setColorFilter(
                Color.parseColor("#67CCD6"),
                PorterDuff.Mode.SRC_IN
            );
        }else if (value in 40.0..70.0){
            viewHolder.itemView.progressBar_kpi_third.progressDrawable.setColorFilter(
                Color.parseColor("#FFB079"),
                PorterDuff.Mode.SRC_IN
            );
        }
        else {
            viewHolder.itemView.progressBar_kpi_third.progressDrawable.setColorFilter(
                Color.parseColor("#F86C69"),
                PorterDuff.Mode.SRC_IN
            );
        }
        startAnimation(viewHolder.itemView.progressBar_kpi_third,value.toInt())
    }
    private fun startAnimation(progressBar:ProgressBar, value:Int) {

        // progress is scaled by 100 for a smoother animation
        progressBar.max = 10000

        // With max at 10000, a value of 100 fills the bar completely and 45.5 animates to 4500.
        val animator = ObjectAnimator.ofInt(progressBar,"progress", 0, (value * 100))

        animator.duration = 500

        animator.interpolator = LinearInterpolator()

        animator.start()

    }
    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.kpi_third_row
    }
}
