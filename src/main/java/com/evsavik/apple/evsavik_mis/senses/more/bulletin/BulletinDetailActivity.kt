/*
 * Shows a single bulletin that arrives as a Parcelable extra under BULLETIN_DATA. It fills in the
 * date, subject, publishing department, bulletin number and file extension, and opens the
 * bulletin's file through an ACTION_VIEW intent when the card is tapped. onCreate must store the
 * extra before initialUi runs, because initialUi reads every field from bulletinData. Slidr adds
 * swipe-to-close, and below Android O the screen is locked to portrait.
 */
package com.evsavik.apple.evsavik_mis.senses.more.bulletin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBar

import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.BULLETIN_DATA
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BulletinDataNew
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_bulletin_detail.*

class BulletinDetailActivity : BasicActivity() {
    // Set only from the intent extra. If the extra is missing, the first read in initialUi throws
    // UninitializedPropertyAccessException.
    private lateinit var bulletinData: BulletinDataNew
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bulletin_detail)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Lets the user close the screen by swiping it away.
        Slidr.attach(this)
        intent?.getParcelableExtra<BulletinDataNew>(BULLETIN_DATA)?.let {
            bulletinData = it
        }
        initialAppBar()
        initialUi()
    }
    private fun initialUi () {
        bulletin_header_detail.text = bulletinData.bu_sdate
        bulletin_context_detail.text = bulletinData.bu_subject
        bulletin_subtitle.text = bulletinData.bu_PublishDept
        val pdfName = bulletinData.bu_no
        // Takes the text after the last dot, so "notice.PDF" gives "PDF". A name with no dot is
        // returned whole.
        val pdfNameType = bulletinData.bu_FileName.split(".").last()
        bulletin_file_type.text = pdfNameType
        bulletin_file_name.text = pdfName
        bulletin_card.setOnClickListener {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            // Replaces every "PDF" in the address, not only the extension, so "docs/PDF/a.PDF"
            // becomes "docs/pdf/a.pdf".
            val uri = bulletinData.bu_file.replace("PDF","pdf")
            viewIntent.data = Uri.parse(uri)
            // If no installed app can handle the URI, startActivity throws
            // ActivityNotFoundException.
            startActivity(viewIntent)
        }

    }
    // Same custom action bar setup as BulletinActivity. tvTitle is only reachable after
    // setCustomView.
    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0f)
        tvTitle.text = this.resources.getString(R.string.bulletin_title)
    }
    // The home arrow is handled like the system back button.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        } }
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
