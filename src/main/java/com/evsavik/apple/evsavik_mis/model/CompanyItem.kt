/*
 * Groupie row that rebuilds its ConstraintLayout root on every bind. It clears the root, inflates
 * a meeting_block_company view holding the company name, and pins that view to the top start with
 * a width scaled by the room count.
 */
package com.evsavik.apple.evsavik_mis.model

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.dpToPx

class CompanyItem(val companyName: String, val roomNumbers: Int, val activity: Activity) : Item<ViewHolder>() {
    private val TAG = CompanyItem::class.java.simpleName
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // The cast requires the root of meeting_block_company to be a ConstraintLayout.
        val rootLayout = viewHolder.root as ConstraintLayout
        val constraintSet = ConstraintSet()

        // Clearing first keeps a recycled holder from gaining one extra block per bind.
        rootLayout.removeAllViews()
        val codeBlock = activity.layoutInflater.inflate(R.layout.meeting_block_company, null)
        Log.d(TAG, "company Invokde with $companyName")
        codeBlock.findViewById<TextView>(R.id.company_tv).text = companyName
        rootLayout.addView(codeBlock)

        // ConstraintSet.clone needs every child to have an id, so the id is set before cloning.
        codeBlock.id = View.generateViewId()
        constraintSet.clone(rootLayout)
        constraintSet.connect(codeBlock.id, ConstraintSet.TOP, rootLayout.id, ConstraintSet.TOP, 0.dpToPx(activity))
        constraintSet.connect(codeBlock.id, ConstraintSet.START, rootLayout.id, ConstraintSet.START, 0.dpToPx(activity))
        constraintSet.constrainDefaultWidth(codeBlock.id, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
        // Width is 120 dp per room: 3 rooms give 360 dp, converted with dpToPx.
        constraintSet.constrainWidth(codeBlock.id, (roomNumbers * 120).dpToPx(activity))
        constraintSet.applyTo(rootLayout)
    }

    override fun getLayout(): Int {
        return R.layout.meeting_block_company
    }


}
