/*
 * Binds one KPI stage row. A letter grade from A to F picks a label, a circle background and a
 * range text. A comma-separated list of user numbers fills a nested avatar list. Each stage row
 * owns an inner GroupAdapter, which bind clears and refills with one
 * KpiStageRowKpiInsideRecyclerView item per user number. A detail button starts
 * DeptEmployeeDetailActivity with a stage summary and the stage's user, score and number fields as
 * extras.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.KPI_SUMMARY
import com.evsavik.apple.evsavik_mis.extension.USERS_KPI
import com.evsavik.apple.evsavik_mis.extension.USERS_KPI_NO
import com.evsavik.apple.evsavik_mis.extension.USERS_KPI_SCORES
import com.evsavik.apple.evsavik_mis.extension.changeTouchableAreaOfView
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiStage
import com.evsavik.apple.evsavik_mis.senses.more.department_kpi.DeptEmployeeDetailActivity

class KpiStageRowKpi(val item: MyKpiStage, val context: Context) : Item<ViewHolder>() {

    /**
     * Belongs to this item rather than to the recycled view, so rebinding the same stage reuses
     * it, and bind attaches it to whichever avatar list the row currently holds.
     */
    private val groupAdapter = GroupAdapter<ViewHolder>()

    override fun getLayout(): Int {
        return R.layout.kpi_seventh_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        var stageMsg = ""
        var users = ""
        // Maps the stage letter to a localised label; any value outside A to F leaves stageMsg
        // empty.
        when (item.stage) {
            "A" -> {
                stageMsg = context.resources.getString(R.string.brilliant)
            }
            "B" -> {
                stageMsg = context.resources.getString(R.string.excellent)
            }
            "C" -> {
                stageMsg = context.resources.getString(R.string.good)
            }
            "D" -> {
                stageMsg = context.resources.getString(R.string.acceptable)
            }
            "E" -> {
                stageMsg = context.resources.getString(R.string.poor)
            }
            "F" -> {
                stageMsg = context.resources.getString(R.string.very_poor)
            }
        }
        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.stage_circle).text = item.stage
        // A and B share one circle drawable, C and D another, and E and F a third; any other value
        // sets no background here.
        when (item.stage) {
            "A", "B" -> viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.stage_circle).background = context.resources.getDrawable(R.drawable.stage_circle)
            "C", "D" -> viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.stage_circle).background = context.resources.getDrawable(R.drawable.stage_circle_o)
            "E", "F" -> viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.stage_circle).background = context.resources.getDrawable(R.drawable.stage_circle_r)
        }

        // A shows only the upper bound and F only the lower bound, while middle stages show both,
        // so stdv_Max 90 and stdv_Min 80 give "90 ~ 80".
        when (item.stage) {
            "A" -> {
                viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.kpi_stage_desc).text = ">=" + item.stdv_Max
            }
            "F" -> {
                viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.kpi_stage_desc).text = "<=" + item.stdv_Min
            }
            else -> {
                viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.kpi_stage_desc).text = item.stdv_Max.toString() + " ~ " + item.stdv_Min
            }
        }
        if (item.users_no.toString().length > 0) {
            // For users_no "12,34" this yields two entries, so the label reads stageMsg followed
            // by "(2)" and two avatars are added.
            val usersImg = item.users_no.toString().split(",")
            val url = item.imgURL
            viewHolder.itemView.findViewById<ImageButton>(com.evsavik.apple.R.id.show_detail).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<RecyclerView>(com.evsavik.apple.R.id.avatar_recyclerview).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<RecyclerView>(com.evsavik.apple.R.id.avatar_recyclerview).adapter = groupAdapter
            // Cleared before adding, so a second bind of the same item does not append the avatars
            // again.
            groupAdapter.clear()
            viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.kpi_stage_level).text = stageMsg + "(" + usersImg.size + ")"
            // Summary for the detail screen: stage C with two users gives "C", then the label,
            // then "(2)". On the else branch it stays empty.
            users = item.stage + stageMsg + "(" + usersImg.size + ")"
            usersImg.forEach {
                // With imgURL as the base and user number 12, the avatar loads from
                // base/EmpImg/12.jpg.
                val urlImg = "$url/EmpImg/$it.jpg"
                groupAdapter.add(KpiStageRowKpiInsideRecyclerView(urlImg, context = context))
            }
        } else {
            viewHolder.itemView.findViewById<ImageButton>(com.evsavik.apple.R.id.show_detail).visibility = View.GONE
            viewHolder.itemView.findViewById<RecyclerView>(com.evsavik.apple.R.id.avatar_recyclerview).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.kpi_stage_level).text = stageMsg
        }

        val view = viewHolder.itemView.findViewById<ImageButton>(com.evsavik.apple.R.id.show_detail)
        changeTouchableAreaOfView(view, 300)
        // The listener is set on every bind, even when the button is GONE, and it sends users
        // exactly as this bind built it.
        viewHolder.itemView.findViewById<ImageButton>(com.evsavik.apple.R.id.show_detail).setOnClickListener {
            val intent = Intent(context, DeptEmployeeDetailActivity::class.java)
            intent.putExtra(KPI_SUMMARY, users)
            intent.putExtra(USERS_KPI, item.users)
            intent.putExtra(USERS_KPI_SCORES, item.users_Score)
            intent.putExtra(USERS_KPI_NO, item.users_no)
            context.startActivity(intent)
        }
    }
}
