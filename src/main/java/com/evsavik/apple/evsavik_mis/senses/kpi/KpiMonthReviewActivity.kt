/*
 * Shows one month's KPI entries in a list. onCreate reads the year, month, score and entry list
 * from the launching intent. It then builds the action-bar title and fills a Groupie adapter with
 * a title row followed by one row per entry. initialAppBar and updateUi both read the fields set
 * from the extras, so they must run after the extras are read. Back, home and up presses all end
 * in onBackPressed, which closes the screen.
 */
package com.evsavik.apple.evsavik_mis.senses.kpi

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.r0adkll.slidr.Slidr
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.KPI_MONTH
import com.evsavik.apple.evsavik_mis.extension.KPI_SCOPE
import com.evsavik.apple.evsavik_mis.extension.KPI_YEAR
import com.evsavik.apple.evsavik_mis.extension.MY_KPI_DATA
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiData
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiItemMonthRow
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiTitleRow
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

class KpiMonthReviewActivity : BasicActivity() {

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * year and month stay uninitialized if their extras are absent, and initialAppBar then throws
     * when it builds the title.
     */
    private lateinit var year: String
    private lateinit var month: String
    private var scope: Double = 0.0
    /**
     * Set only when the intent carries MY_KPI_DATA; without it, the loop in updateUi throws on
     * first access to this lateinit property.
     */
    private lateinit var monthData: List<MyKpiData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kpi_month_review)
        Slidr.attach(this)

        groupAdapter = GroupAdapter()
        var list: RecyclerView = findViewById(com.evsavik.apple.R.id.month_kpi_reiview_recyclerview)
        list.adapter = groupAdapter

        intent?.getStringExtra(KPI_YEAR)?.let {
            year = it
        }

        intent?.getStringExtra(KPI_MONTH)?.let {
            month = it
        }

        // getDoubleExtra never returns null, so the let only guards a null intent; a missing extra
        // leaves scope at 0.0, shown as "0.0" in the title row.
        intent?.getDoubleExtra(KPI_SCOPE, 0.0)?.let {
            scope = it
        }

        intent?.getParcelableArrayListExtra<MyKpiData>(MY_KPI_DATA)?.let {
            monthData = it.toList()
        }

        initialAppBar()
        updateUi()
    }

    private fun updateUi() {
        // The title row shows the score through Double.toString, so 87.5 becomes "87.5"; entry
        // rows then follow in the order of the parcelled list.
        groupAdapter.add(KpiTitleRow(scope.toString()))
        for (item in monthData) {
            groupAdapter.add(KpiItemMonthRow(item))
        }
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        // The custom layout must be set before tvTitle is looked up, since that view comes from
        // abs_layout and not from the content layout.
        supportActionBar?.setCustomView(R.layout.abs_layout)
        //initialize the home button as a back button
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0.0f)
        //Title built from year and month
        val year_title = resources.getString(R.string.year)
        val month_title = resources.getString(R.string.month)
        val title = findViewById<TextView>(com.evsavik.apple.R.id.tvTitle) as AppCompatTextView
        // Parts are joined with no separators: year "2021" and month "6" give "2021", then the
        // year string resource, then "6".
        title.setText("$year$year_title$month")
    }

    //React when the home button is pressed
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.getItemId()) {
            R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
