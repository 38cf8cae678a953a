/*
 * Picks a year on the My KPI screen for which the server's kpiValues table has no row of the test
 * account. It waits until the scored value leaves the screen, then taps the first row and expects
 * the not-found toast.
 */
package com.evsavik.apple.evsavik_mis

import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class MyKpiYearJobsTest : AreaJobsTest() {

    @Test
    fun myKpi_yearWithoutData_saysNotFound() {
        val main = myKpi()
        val annual = main.findViewById<Spinner>(R.id.annual)
        val scored = serverTable("kpiValues").filter { it["User_Account"] == "amy" }.map { it["BelongYear"] }
        // The first spinner year that is missing from the scored BelongYear values is chosen,
        // whatever years the fixture data scores.
        pick(annual, (0 until annual.adapter.count).map { annual.adapter.getItem(it).toString() }.first { it !in scored })
        waitUntil(what = "the year without data") { screenTexts(main).none { "83.5" in it } }
        main.findViewById<RecyclerView>(R.id.my_kpi_recycler_view).getChildAt(0).performClick(); waitUntil { true }
        assertEquals(main.getString(R.string.kpi_not_found), toast())
    }
}
