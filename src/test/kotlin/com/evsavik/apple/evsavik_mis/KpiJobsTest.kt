/*
 * Tests the personal KPI screens reached from the year score list that myKpi() opens. Row 1 of
 * that list leads to a month review, and row 0 leads to the grade-band review. Choosing position 1
 * of the period spinner then switches the list to quarters. The layout checks compare view bounds,
 * so item texts must sit side by side, and each band's circle must stay under a quarter of the
 * list's width.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.evsavik.apple.evsavik_mis.senses.kpi.KpiMonthReviewActivity
import com.evsavik.apple.evsavik_mis.senses.kpi.KpiMyStageReviewActivity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KpiJobsTest : AreaJobsTest() {

    /**
     * getChildAt only returns rows that are already attached, so this waits until the KPI list
     * holds more than pos rows before clicking the row at pos. The trailing waitUntil lets the
     * click's work run before the caller reads the next intent.
     */
    private fun clickAt(a: Activity, pos: Int) {
        waitUntil(what = "row $pos") { a.findViewById<RecyclerView>(R.id.my_kpi_recycler_view).let { it.childCount > pos } }
        a.findViewById<RecyclerView>(R.id.my_kpi_recycler_view).getChildAt(pos).performClick(); waitUntil { true }
    }

    @Test
    fun myKpi_yearScore_monthsAndQuarters_opensMonthItemsAndGradeBands() {
        val main = myKpi()
        clickAt(main, 1)
        val month = start(next(main))
        assertTrue(month is KpiMonthReviewActivity)
        waitText(month, "準時完成的任務比例"); waitText(month, "問卷平均")
        val item = row(month.findViewById(R.id.month_kpi_reiview_recyclerview), "問卷平均") // its three texts side by side
        assertTrue(item.findViewById<View>(R.id.kpi_item_name).right <= item.findViewById<View>(R.id.kpi_item_rate).left)
        clickAt(main, 0)
        val stages = start(next(main))
        assertTrue(stages is KpiMyStageReviewActivity)
        waitText(stages, "90 ~ 80")
        val bands = stages.findViewById<RecyclerView>(R.id.my_stage_reiview_recyclerview) // the photo on the user's band alone
        // Exactly one band may show the person photo. Bands without that view count as not shown.
        assertEquals(1, (0 until bands.childCount).count { bands.getChildAt(it).findViewById<View>(R.id.stage_person)?.isShown == true })
        assertTrue("each stage letter in its circle", (0 until bands.childCount).mapNotNull { bands.getChildAt(it).findViewById<View>(R.id.stage_circle) }
            .all { it.width < bands.width / 4 && reads(it) })
        // Period position 1 must relist the scores by quarter, with the Q2 label and its score on
        // screen.
        main.findViewById<Spinner>(R.id.monthly).setSelection(1)
        waitText(main, "Q2"); waitText(main, "86.0")
    }
}
