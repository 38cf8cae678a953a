/*
 * Displays one file in a WebView. The URL and title come from the launching Intent, the title goes
 * into the custom action bar, and any download the page starts is handed to another app through
 * ACTION_VIEW. onCreate reads the extras before initialAppBar, which shows fileTitle.
 */
package com.evsavik.apple.evsavik_mis.senses.more.document_manage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView

import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.FILE_CONTENT_URL
import com.evsavik.apple.evsavik_mis.extension.FILE_TITLE
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

class FileWebViewActivity : BasicActivity() {

    /**
     * Set from the intent in onCreate and read by initialAppBar, so it must be assigned before
     * that call.
     */
    private var fileTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_web_view)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Get File Link
        val fileUrl: String? = intent.getStringExtra(FILE_CONTENT_URL)
        // FILE_TITLE is required: if that extra is missing this line throws, whereas a missing URL
        // simply stays null.
        fileTitle = intent.getStringExtra(FILE_TITLE)!!

        // WebView Settings
        findViewById<WebView>(com.evsavik.apple.R.id.file_webview).settings.apply {
            // With wide viewport and overview mode the page opens zoomed out to the screen width,
            // and the zoom settings let the user pinch or use the controls to zoom in.
            javaScriptEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }


        // Downloads are handed to an external viewer
        findViewById<WebView>(com.evsavik.apple.R.id.file_webview).setDownloadListener { url, _, _, _, _ ->
            val intent = Intent(Intent.ACTION_VIEW)
            // The download URL is passed unchanged to whichever app handles ACTION_VIEW for it.
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

        // Load file
        findViewById<WebView>(com.evsavik.apple.R.id.file_webview).loadUrl(fileUrl)


        // Setup Slide Close
        Slidr.attach(this)

        // Initial AbsLayout
        initialAppBar()
    }

    private fun initialAppBar() {
        supportActionBar?.apply {
            displayOptions     = ActionBar.DISPLAY_SHOW_CUSTOM
            // tvTitle is inside abs_layout, so the custom view has to be set before tvTitle is
            // looked up.
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
        val titleTv     = findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)
        titleTv.text   = fileTitle
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.home -> {
                // The home item takes the same path as the system back key.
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
     * The up arrow also goes through onBackPressed, and the event is reported as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
