/*
 * Collects a free-text reason for cancelling the meeting booking whose id arrives as the MRB_ID
 * extra. The toolbar's complete item is enabled only while the trimmed reason is non-empty.
 * Tapping it opens CancelMeetingFragment, which calls back into postToDeleteMeeting through the
 * delegate interface. The request is sent asynchronously with OkHttp, and a successful response closes the
 * dialog and ends the activity with RESULT_OK.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.CancelMeetingFragment
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder

class CancelMeetingActivity : BasicActivity(), CancelMeetingFragment.CanclMeetingDelegage {

    /**
     * Assigned in onCreateOptionsMenu. The text watcher writes to it once the menu has been
     * inflated.
     */
    private lateinit var completeMenuItem: MenuItem
    private lateinit var dialog: CancelMeetingFragment
    /**
     * Assigned only when the intent carries MRB_ID. Without that extra, building the cancel URL
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mrbId: String
    private val TAG = CancelMeetingActivity::class.java.simpleName

    /**
     * Holds the last non-blank trimmed text. Blanking the field disables the menu item but keeps
     * the old value here.
     */
    private var cancelReason = ""
    private val client = ServerApi.evsavikHttpClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_meeting)
        // Below Android O (API 26), the screen is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        Slidr.attach(this)
        intent?.getStringExtra(MRB_ID)?.run {
            this@CancelMeetingActivity.mrbId = this
        }
        dialog = CancelMeetingFragment()
        initialAppBar()
        initialUi()
    }

    private fun initialUi(){
        findViewById<EditText>(com.evsavik.apple.R.id.content_et).afterTextChanged {
            // For example, "  no room  " is stored as "no room". Input made only of whitespace
            // disables the complete item.
            if (it.trim().isNotEmpty()) {
                cancelReason = it.trim()
                if (::completeMenuItem.isInitialized) completeMenuItem.isEnabled = true
            } else if (::completeMenuItem.isInitialized) {
                completeMenuItem.isEnabled = false
            }
        }
    }

    private fun initialAppBar() {
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0.0f
        val tx = findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)
        tx.text = resources.getString(R.string.reason_of_cancel)

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        completeMenuItem = menu.findItem(R.id.task_complete)
        // Enabled only when the field already holds a non-blank reason.
        completeMenuItem.isEnabled = findViewById<EditText>(com.evsavik.apple.R.id.content_et).text.trim().isNotEmpty()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.task_complete -> {
                // No return here, so control falls through to the super call and its result is
                // returned.
                dialog.show(supportFragmentManager, "CancelMeetingFragment")
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun postToDeleteMeeting() {
        // The reason is URL-encoded as UTF-8, so "no room" is sent as "no+room". mrbId is inserted
        // into the query as it is.
        val url = "$YAMANIAPI/api/Meeting/CancelBooking?MRB_ID=$mrbId&Reason=${URLEncoder.encode(cancelReason, "UTF-8")}"
        val request = urlRequestBuilderForPost(url)
        client.newCall(request).enqueue(object : Callback {
            // A failure only prints the stack trace, so the dialog stays open and the activity
            // stays on screen.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            // OkHttp calls this on a worker thread for any HTTP status, error codes included.
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    return
                }
                val the_response = getResponseBodyString(response)
                Log.d(TAG, the_response)
                displayMessage(the_response!!)

            }

        })
    }
    /**
     * The UI work is posted to the main thread because the network callback runs off it. RESULT_OK
     * lets the caller react to the cancellation.
     */
    private fun displayMessage(response:String){
        runOnUiThread {
            dialog.dismiss()
            setResult(RESULT_OK)
            finish()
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
