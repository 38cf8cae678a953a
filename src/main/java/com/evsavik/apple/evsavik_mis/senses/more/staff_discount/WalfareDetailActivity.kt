/*
 * Shows the detail rows of one welfare entry, chosen by the WF_ID extra that the list fragments
 * put in the launching intent. onCreate reads that id, binds an empty Groupie adapter and sets up
 * a custom action bar. Every onResume then requests GetData for the id on OkHttp's worker thread
 * and parses a JSON array of DiscountDetail. updateUI rebuilds the rows on the UI thread and takes
 * the title from the first record. Back, home and up navigation all end in onBackPressed, which
 * finishes the activity.
 */
package com.evsavik.apple.evsavik_mis.senses.more.staff_discount

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.r0adkll.slidr.Slidr
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.WF_ID
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.DiscountDetailRow
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DiscountDetail
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import java.io.IOException
import kotlinx.android.synthetic.main.activity_walfare_detail.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class WalfareDetailActivity : BasicActivity() {
    private val TAG = WalfareDetailActivity::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    private lateinit var groupAdapter : GroupAdapter<ViewHolder>
    /**
     * Keeps its default when the intent carries no WF_ID extra; it is set once in onCreate, before
     * onResume builds the request from it.
     */
    private var wfId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walfare_detail)
        // Portrait is forced only below Android 8.0; on 8.0 and above the requested orientation is
        // left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Slidr lets the user dismiss the activity with a swipe gesture.
        Slidr.attach(this)

        intent?.getStringExtra(WF_ID)?.let { wfId = it }

        groupAdapter = GroupAdapter()
        walfare_detail_recyclerview.run {
            adapter = groupAdapter
        }

        initialAppBar()
    }

    override fun onResume() {
        super.onResume()
        fetchWalfareDetail()
    }

    private fun fetchWalfareDetail(){
        val request = urlGetRequestBuilder(pathUrl = "$YAMANIAPI/api/welfare/GetData?WF_ID=$wfId&returnJSON=true")
        client.newCall(request)
            .enqueue(object : Callback{
                // A failed call only prints the trace, and the rows and title keep their previous
                // content.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.getResponseBodyString()
                    val gson = GsonBuilder().create()
                    // A null, empty or malformed body, or one not starting with '[', gives an empty
                    // list, which clears the rows and leaves the title unchanged.
                    val list = when(body?.firstOrNull()){
                        '[' -> try {
                            gson.fromJson(body, Array<DiscountDetail>::class.java).toList()
                                .also { Log.d(TAG, it.toString()) }
                        } catch (e: JsonParseException) {
                            Log.e(TAG, "Unparseable detail response", e)
                            listOf<DiscountDetail>()
                        }
                        else -> listOf()
                    }
                    updateUI(list)
                }
            })
    }

    /**
     * Clearing first replaces the rows on every reload; the title is updated only when at least
     * one record arrived, using the first record's item_Subject.
     */
    private fun updateUI(discountDetails: List<DiscountDetail>){
        runOnUiThread(object : Runnable{
            override fun run() {
                groupAdapter.clear()
                if (discountDetails.isNotEmpty()){
                    findViewById<AppCompatTextView>(R.id.tvTitle).text = discountDetails.first().item_Subject
                    discountDetails.forEach {
                        groupAdapter.add(DiscountDetailRow(it, this@WalfareDetailActivity))
                    }
                }
            }
        })
    }

    private fun initialAppBar(){
        supportActionBar?.let {
            // Disable the default and enable the custom
            it.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM

            // Set customized layout for ActionBar.
            it.setCustomView(R.layout.abs_layout)
            // Assigning DISPLAY_SHOW_CUSTOM alone cleared the other display flags, so home-as-up
            // is turned back on here to show the up arrow.
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            // Zero elevation removes the action bar's shadow.
            it.elevation = 0f
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId){
            // A selected item with id R.id.home is handled as a back press; every other item falls
            // through to the default handling.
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

    /**
     * Up navigation is also routed to onBackPressed, and returning true marks the event as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
