/*
 * Shows the KPI stages for one year, either the user's own or a department's, in a list. onCreate
 * reads the year, score and optional department number from the intent and builds the action-bar
 * title. It then starts fetchKpiStage2, whose callback hands the downloaded stages to updateStage.
 * updateStage rebuilds the adapter on the UI thread with a title row and one row per stage,
 * picking the row type by whether a department number was given. A failed download shows a toast
 * and closes the screen, and back, home and up presses all end in onBackPressed.
 */
package com.evsavik.apple.evsavik_mis.senses.kpi

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.r0adkll.slidr.Slidr
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpFailureHandler
import com.evsavik.apple.evsavik_mis.api.KpiStagesEcho
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.KPI_DEPT_NUMBER
import com.evsavik.apple.evsavik_mis.extension.KPI_SCOPE
import com.evsavik.apple.evsavik_mis.extension.KPI_YEAR
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiStage
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiStageRow
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiStageRowKpi
import com.evsavik.apple.evsavik_mis.model.view_holder.kpi.KpiTitleRow
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class KpiMyStageReviewActivity : BasicActivity() {

    /**
     * Must arrive through KPI_YEAR, because fetchKpiStage2 and initialAppBar both read it and an
     * uninitialized lateinit property throws.
     */
    private lateinit var year: String
    private var scope : Double = 0.0
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    private val client = ServerApi.evsavikHttpClient
    /**
     * Becomes true only when the intent carries KPI_DEPT_NUMBER; updateStage uses it to choose
     * KpiStageRowKpi over KpiStageRow.
     */
    private var isFromDeptKpi : Boolean = false
    /**
     * Stays empty when no department number is passed, and is then handed as is to
     * downloadKpiStage.
     */
    private var dept : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kpi_my_stage_review)
        Slidr.attach(this)

        groupAdapter = GroupAdapter()
        var list : RecyclerView = findViewById(com.evsavik.apple.R.id.my_stage_reiview_recyclerview)
        list.adapter = groupAdapter
        //get our data
        intent?.getStringExtra(KPI_YEAR)?.let {
            year = it
        }
        intent?.getDoubleExtra(KPI_SCOPE,0.0)?.let {
            scope = it
        }

        intent?.getStringExtra(KPI_DEPT_NUMBER)?.let {
            dept = it
            isFromDeptKpi = true
        }
        //update our UI
        initialAppBar()
        fetchKpiStage2()
    }

    private fun fetchKpiStage2() {
        // Results come back only through the KpiStagesEcho callbacks; updateStage switches to the
        // UI thread itself, so it does not depend on which thread calls them.
        ServerApi.downloadKpiStage(year,dept, object : KpiStagesEcho() {
            override fun onSuccess(body: Array<MyKpiStage>) {
                updateStage(body.toList())
            }

            override fun onError(call: Call, error: Any) {
                // parse receives the raw error together with the kpi_not_found string and returns
                // the text shown in the toast.
                val errorMSG = HttpFailureHandler().parse(error,resources.getString(R.string.kpi_not_found))
                showLongToast(this@KpiMyStageReviewActivity,this@KpiMyStageReviewActivity,errorMSG)
                // Closing here means the screen is never left open with an empty list after a
                // failed download.
                this@KpiMyStageReviewActivity.finish()
            }
        })
    }

    private fun fetchKpiStage() {
        val stageUrl = "$YAMANIAPI/api/KPI/GetKPI_Stage?DataYear=$year&Dept=$dept&returnJSON=true"
        val request = urlGetRequestBuilder(stageUrl)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                if (body == null)
                    throw NullPointerException()
                if (body[0] != '[') {
                    updateStage(emptyList())
                    return
                }
                val data = gson.fromJson(body, Array<MyKpiStage>::class.java).toList()
                updateStage(data)
            }

        })
    }

    private fun updateStage(stageData: List<MyKpiStage>) {
        runOnUiThread {
            // Clearing first keeps a repeated call from stacking a second title row and old stage
            // rows.
            groupAdapter.clear()
            groupAdapter.add(KpiTitleRow(scope.toString()))
            // An empty result leaves only the title row; three stages give four rows, with the
            // title first.
            if (stageData.isEmpty()) return@runOnUiThread
            for (item in stageData) {
                // The flag is checked for each row but never changes after onCreate, so every
                // stage row in one list has the same type.
                if(isFromDeptKpi)
                    groupAdapter.add(KpiStageRowKpi(item,this@KpiMyStageReviewActivity))
                else
                    groupAdapter.add(KpiStageRow(item,this@KpiMyStageReviewActivity))//need to send the activity to use context
            }

        }
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        //initialize the home button as a back button
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0.0f)
        //Title built from year and KPI level
        val year_title = resources.getString(R.string.year)
        val part = resources.getString(R.string.kpi_level)
        val title = findViewById<TextView>(com.evsavik.apple.R.id.tvTitle) as AppCompatTextView
        // Parts are joined with no separators: year "2021" gives "2021", then the year string
        // resource, then the kpi_level string.
        title.setText("$year$year_title$part")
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
