package com.evsavik.apple.evsavik_mis

import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test

class KpiJobs2Test : AreaJobsTest() {

    @Test
    fun myKpi_yearWithoutData_saysNotFound() {
        val main = login()
        tab(main, R.id.task_icon)
        main.findViewById<ViewPager>(R.id.task_viewpager).currentItem = 2
        waitText(main, "97.1")
        main.findViewById<Spinner>(R.id.annual).setSelection(2)
        waitUntil(what = "the year without data") { screenTexts(main).none { "97.1" in it } }
        main.findViewById<RecyclerView>(R.id.my_kpi_recycler_view).getChildAt(0).performClick(); waitUntil { true }
        assertEquals(main.getString(R.string.kpi_not_found), toast())
    }
}
