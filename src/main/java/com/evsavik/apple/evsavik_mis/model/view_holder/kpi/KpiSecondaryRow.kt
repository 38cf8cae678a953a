/*
 * Binds one KPI row for a Groupie list. The value appears with two decimals, and the progress bar
 * is tinted by the band the value falls in. The bar is then animated from zero up to the value.
 * Every bind restarts that animation, so a row rebound while scrolling replays it.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Parcelable
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.kpi_secondary_row.view.*

class KpiSecondaryRow(val unit: String, val value: Double,val monthData:List<Parcelable>) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {

        // Uses the default locale, so 12.345 shows as 12.35 or 12,35 depending on the device.
        val value2 = String.format("%.2f", value)
        viewHolder.itemView.kpi_time_unit.text = unit
        viewHolder.itemView.kpi_percentage.text = value2
        // Bands: 70 and above get the first tint. Since 70 is caught here, the next branch covers
        // 40 up to just under 70. Lower values and NaN fall to the last tint.
        if (value >= 70) {
            viewHolder.itemView.progressBar_kpi_sec.progressDrawable.setColorFilter(
                Color.parseColor("#67CCD6"),
                PorterDuff.Mode.SRC_IN
            );
        }else if (value in 40.0..70.0){
            viewHolder.itemView.progressBar_kpi_sec.progressDrawable.setColorFilter(
                Color.parseColor("#FFB079"),
                PorterDuff.Mode.SRC_IN
            );
        }
        else {
            viewHolder.itemView.progressBar_kpi_sec.progressDrawable.setColorFilter(
                Color.parseColor("#F86C69"),
                PorterDuff.Mode.SRC_IN
            );
        }
        startAnimation(viewHolder.itemView.progressBar_kpi_sec,value.toInt())
    }
    private fun startAnimation(progressBar:ProgressBar, value:Int) {

        // progress is scaled by 100 for a smoother animation
        progressBar.max = 10000

        // The input arrives truncated and is multiplied by 100, so a value of 65.9 comes in as 65
        // and animates to 6500 of 10000.
        val animator = ObjectAnimator.ofInt(progressBar,"progress", 0, (value * 100))

        animator.duration = 500

        animator.interpolator = LinearInterpolator()

        animator.start()

    }
    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.kpi_secondary_row
    }
}
