/*
 * Lists per-employee KPI results passed in as intent extras and shows a summary string as the
 * toolbar title. Three comma-separated extras are split into parallel lists of names, numbers and
 * scores. A row is built for each index, counted by the scores list. Slidr adds swipe-to-dismiss,
 * and back or up navigation finishes the activity.
 */
package com.evsavik.apple.evsavik_mis.senses.more.department_kpi

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBar

import com.r0adkll.slidr.Slidr
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getKPI_SUMMARY
import com.evsavik.apple.evsavik_mis.extension.getUSERS_KPI
import com.evsavik.apple.evsavik_mis.extension.getUSERS_KPI_NO
import com.evsavik.apple.evsavik_mis.extension.getUSERS_KPI_SCORES
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiEmployeeDetail
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_dept_employee_detail.*

class DeptEmployeeDetailActivity : BasicActivity() {
    private val TAG: String = DeptEmployeeDetailActivity::class.java.simpleName

    // Stays empty when the extra is absent, leaving the title blank.
    private var summary = ""
    private var users: MutableList<String> = mutableListOf()
    private var userScore: MutableList<String> = mutableListOf()
    private var usersNo: MutableList<String> = mutableListOf()

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dept_employee_detail)

        // Portrait is locked only below Android 8.0 (API 26).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        Slidr.attach(this)

        intent?.getStringExtra(getKPI_SUMMARY())?.let {
            summary = it
        }
        intent?.getStringExtra(getUSERS_KPI())?.let {
            // For example, "Amy,Bob" becomes ["Amy", "Bob"]; an empty extra still yields one empty
            // entry.
            users.addAll(it.split(","))
        }
        intent?.getStringExtra(getUSERS_KPI_SCORES())?.let {
            userScore.addAll(it.split(","))
        }
        intent?.getStringExtra(getUSERS_KPI_NO())?.let {
            usersNo.addAll( it.split(","))
        }

        groupAdapter = GroupAdapter<ViewHolder>()

        // Runs after the extras are read because it copies summary into the title.
        initialAppBar()

        employee_recyclerview.adapter = groupAdapter
        initialUi()
    }

    private fun initialUi() {
        // Cleared first so a repeat call does not duplicate rows.
        groupAdapter.clear()
        // The row count follows userScore, so users and usersNo need at least as many entries.
        // With scores "90,80" and users "A,B", rows are (A,90) and (B,80); a shorter users list
        // throws IndexOutOfBoundsException.
        for (i in 0 until userScore.size) {
            groupAdapter.add(
                KpiEmployeeDetail(
                    users[i],
                    usersNo[i],
                    userScore[i],
                    this
                )
            )
        }
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        tvTitle.text = summary
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    // Up navigation goes through the same back handling, so both paths finish the activity.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
