/*
 * Displays a web page in a WebView, taking its address from the "pdf" intent extra and loading it
 * once in onCreate. The home menu item and the back key share one exit path, onBackPressed, which
 * ends the activity.
 */
package com.evsavik.apple.evsavik_mis.senses.web

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.TITLE_CHATROOM
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

class WebPageActivity : BasicActivity(){
    /**
     * Resolved lazily on first use in onCreate, which comes after setContentView, so the lookup
     * runs against the inflated layout.
     */
    private val webView by lazy { findViewById<WebView>(R.id.open_pdf_web) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_page)
        val pdfUrl = intent.getStringExtra("pdf")
        webView.loadUrl(pdfUrl)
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
        val chatRoomTitle = intent.getStringExtra(TITLE_CHATROOM)
        findViewById<AppCompatTextView>(R.id.tvTitle).apply {
            text = chatRoomTitle
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return   when(item?.itemId){
            // Handled by leaving the page; returning true marks the event as consumed so it is not
            // passed on.
            android.R.id.home ->{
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
}
