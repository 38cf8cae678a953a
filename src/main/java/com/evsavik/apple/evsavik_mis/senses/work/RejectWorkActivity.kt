/*
 * Collects a reason and a completion rate for rejecting a job, posts them to the server, and
 * returns the rate to the caller. The job arrives in the JOB_DATA extra. The reason comes from the
 * text box, and the rate comes from a NumberPickerFragment that calls back into numberPicked. Both
 * inputs go through checkSubmitable, which enables or disables the send menu item. Tapping send
 * runs postJobReviseProgress, whose response callback moves to the UI thread, sets RESULT_OK with
 * the PROGRESS extra and finishes. The menu must be inflated before either input changes, because
 * both handlers write to completeMenuItem.
 */
package com.evsavik.apple.evsavik_mis.senses.work

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView

import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.NumberPickerFragment
import com.evsavik.apple.evsavik_mis.extension.COMPLETE_RATE
import com.evsavik.apple.evsavik_mis.extension.JOB_DATA
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobData
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class RejectWorkActivity: BasicActivity(),
    NumberPickerFragment.NumberPickerListener {

    companion object {
        /**
         * Opens this screen with the job attached; the caller's onActivityResult later receives
         * the chosen rate under PROGRESS.
         */
        fun startForResult(activity: Activity, code: Int, jobData: JobData?) {
            val intent = Intent(activity, RejectWorkActivity::class.java)
            intent.putExtra(JOB_DATA, jobData)
            activity.startActivityForResult(intent, code)
        }
    }
    private val TAG = RejectWorkActivity::class.java.simpleName
    /**
     * Set in onCreate only when the extra is present; postJobReviseProgress reads JI_ID from it.
     */
    private lateinit var mJobData: JobData
    private lateinit var completeMenuItem: MenuItem
    private val client = ServerApi.getEvsavikHttpClient()

    /**
     * Starts empty and stays so until the user types a non-blank reason; while it is empty the
     * send item stays disabled.
     */
    private var rejectReason: String = ""
    private var progress = "0"
    private var completeRate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reject_work)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Slidr.attach(this)
        // The extra is cast to JobData, so the caller must pass that type under JOB_DATA.
        intent.getSerializableExtra(JOB_DATA)?.let{
            mJobData = it as JobData
        }
        initialAppBar()
        initialUi()

        val progressLayout = findViewById<LinearLayout>(com.evsavik.apple.R.id.set_progress_layout)
        progressLayout.setOnClickListener {
            val newFragment = NumberPickerFragment()
            val manager = supportFragmentManager
            // Hands the picker the current progress value under COMPLETE_RATE, together with an
            // "Input" value.
            val arguments = Bundle().apply {
                putString(COMPLETE_RATE, progress)
                putString("Input", "95")
            }
            newFragment.arguments = arguments
            newFragment.show(manager, "NumberPickerFragment")
        }
    }

    private fun initialUi() {
        val workdetailEt = findViewById<EditText>(com.evsavik.apple.R.id.workdetail_et)
        workdetailEt.afterTextChanged {
            // Blank or whitespace-only text disables send and clears rejectReason, so a rate
            // picked later does not enable sending.
            if (it.trim().isNotEmpty()){
                rejectReason = it.trim()
                completeMenuItem.isEnabled = checkSubmitable()
            }else{
                rejectReason = ""
                completeMenuItem.isEnabled = false
            }
        }
    }

    override fun numberPicked(numberString: String) {
        // The picker returns the rate as a string; for example "40" is shown as the complete_rate
        // text followed by "40 %".
        completeRate = numberString
        val progressMessage = getString(R.string.complete_rate)
        findViewById<TextView>(com.evsavik.apple.R.id.set_progress_tv).text = "$progressMessage $numberString %"
        findViewById<TextView>(com.evsavik.apple.R.id.set_progress_tv).setTextColor(Color.WHITE)
        completeMenuItem.isEnabled = checkSubmitable()
    }

    /**
     * True only when both a reason and a rate have been supplied.
     */
    private fun checkSubmitable(): Boolean {
        return rejectReason.isNotEmpty() && completeRate.isNotEmpty()
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0.0F
        val titleLabel = findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)
        titleLabel.text = resources.getString(R.string.reject_title)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.send_menu, menu)
        // Stored so that the text and picker handlers can enable or disable sending.
        completeMenuItem = menu.findItem(R.id.send)
        completeMenuItem.isEnabled = checkSubmitable()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.send -> {
                postJobReviseProgress()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun postJobReviseProgress() {
        // The reason is URL-encoded because it goes into the query string; JI_ID and the rate are
        // inserted as they are.
        val reason = URLEncoder.encode(rejectReason, "UTF-8")
        val url = "$YAMANIAPI/api/Job/ReviseProgress?JI_ID=${mJobData.JI_ID}&Reason=$reason&ReviseProgress=$completeRate"
        val request: Request = url.urlRequestBuilderForPost()

        // The call runs on an OkHttp background thread; on failure a message is shown and the
        // screen stays open.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                failReject()
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read; only a successful status closes the screen.
                response.getResponseBodyString()
                // 回覆前面一頁
                if(response.isSuccessful) finishReject() else failReject()
            }
        })
    }

    private fun failReject(){
        runOnUiThread {
            Toast.makeText(this, "Could not save the return, please try again", Toast.LENGTH_SHORT).show()
        }
    }

    private fun finishReject(){
        // setResult and finish are run on the main thread because this method is called from the
        // network callback.
        runOnUiThread {
            val data = Intent().putExtra(PROGRESS, completeRate)
            this.setResult(Activity.RESULT_OK, data)
            this.finish()
        }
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
