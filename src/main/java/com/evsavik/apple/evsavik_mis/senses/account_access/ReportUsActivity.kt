/*
 * Screen where the user writes a problem report and sends it to the server's Contact endpoint.
 * onCreate reads the email from the intent, sets up a custom action bar and shows the sender line.
 * The send menu item builds the subject and body from string resources plus the typed text, then
 * issues a GET request. Any server response opens SendReportToUsDialogFragment. When that dialog
 * calls reportWasSend through SendReportHandler, the activity starts LoginActivity in a fresh
 * task.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.FragmentManager

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.SendReportToUsDialogFragment
import com.evsavik.apple.evsavik_mis.extension.EMAIL_ACCOUNT
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder

import java.io.IOException

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_report_us.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class ReportUsActivity: LoginBasicActivity(),SendReportToUsDialogFragment.SendReportHandler {

    private lateinit var emailAccount: String
    /**
     * NEW_TASK together with CLEAR_TASK removes every activity in the task, so pressing back in
     * LoginActivity cannot return here.
     */
    override fun reportWasSend(){
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_us)
        // A missing extra falls back to "", so the lateinit field is always set before
        // initializeUI reads it.
        intent?.getStringExtra(EMAIL_ACCOUNT)?.let { emailAccount = it }?:run { emailAccount = "" }
        initialAppBar()

        initializeUI()
    }

    private fun initializeUI() {
        val sender = resources.getString(R.string.reportus_sender)
        // Shows the sender label followed by the email; with no email it is just the label and a
        // trailing space.
        reportus_send_et.text = "$sender $emailAccount"

    }

    private fun sendContentToServer(subject: String, content: String) {

        // Newlines become the literal marker ||Enter|| and single quotes become double quotes
        // before encoding. For example, "it's\nbad" is sent as the encoded form of
        // it"s||Enter||bad in the context parameter.
        val url = "$YAMANIAPI/api/Contact?mail=${Uri.encode(emailAccount)}&subject=${Uri.encode(subject)}&context=${Uri.encode(content.replace("\n", "||Enter||").replace("'","\""))}"

        val request: Request =  url.urlGetRequestBuilder()
        // Network failures are only printed, so no dialog appears and the user stays on this
        // screen.
        ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace() }

            // The dialog is shown for any HTTP response, whatever its status code or body.
            override fun onResponse(call: Call, response: Response) {
                response.close()
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    val fragment = SendReportToUsDialogFragment()
                    val fm: FragmentManager = supportFragmentManager
                    // Back and outside touches cannot dismiss the dialog.
                    fragment.isCancelable = false
                    fm.beginTransaction().add(fragment, "SendReportToUsDialogFragment").commitAllowingStateLoss()
                }

            }

        })
    }


    /**
     * Replaces the default title with the custom view from abs_layout. tvTitle lives in that
     * layout, so setCustomView must run before tvTitle is accessed.
     */
    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0F
        tvTitle.text = resources.getString(R.string.report_issuse_title)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.report_us_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {

            R.id.home -> {
                onBackPressed()
                return true
            }
            // The trimmed input follows the content label after one space. Input "  hi \n" gives
            // "<label> hi", and empty input sends the label and a space.
            R.id.send_message -> {
                val content = resources.getString(R.string.reportus_content)
                val report = reportus_content_et.text.toString()
                val reportContent = "$content ${report.trim()}"
                val subject = resources.getString(R.string.reportus_subject)
                sendContentToServer(subject, reportContent)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }


    }

    /**
     * finish() closes the activity even when super only popped a fragment back-stack entry.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it closes this screen the same way the
     * back key does.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
