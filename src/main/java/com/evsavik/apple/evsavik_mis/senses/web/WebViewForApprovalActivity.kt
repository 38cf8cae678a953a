/*
 * Shows approval content in a WebView, loading the address passed under APPROVAL_CONTENT when the
 * activity is created. Slidr adds swipe-to-dismiss, and a custom action bar shows a fixed title
 * from string resources. The home item, the up arrow and the back key all route through
 * onBackPressed, which ends the activity.
 */
package com.evsavik.apple.evsavik_mis.senses.web

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView

import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.APPROVAL_CONTENT
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

class WebViewForApprovalActivity : BasicActivity(){
    private val webView by lazy { findViewById<WebView>(R.id.webview_approval) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view_for_approval)
        // Portrait is forced only before API 26; on Oreo and later the orientation is left as
        // declared elsewhere.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        val pdfUrl = intent.getStringExtra(APPROVAL_CONTENT)
        webView.loadUrl(pdfUrl)
        // Lets the user swipe the screen away to close it.
        Slidr.attach(this)
        // Runs after setContentView, so the title view lookup inside searches the inflated layout.
        initialAppBar()
    }
    private fun initialAppBar(){
        supportActionBar?.apply {
            setDisplayOptions(
                ActionBar
                    .DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<AppCompatTextView>(R.id.tvTitle).apply {
            text = resources.getString(R.string.approval_content)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId){
            R.id.home ->{
                onBackPressed()
                true
            }else ->{
            super.onOptionsItemSelected(item)
        }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar's up arrow takes the same exit path as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
