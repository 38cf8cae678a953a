package com.evsavik.apple.evsavik_mis.senses.notice

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBar

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.CONTENT_OTHER
import com.evsavik.apple.evsavik_mis.extension.SUBJECT_OTHER
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_other_notice.*

/**
 * Shows one other notice: its subject and content, as OtherNoticeFragment hands them over.
 */
class OtherNoticeActivity : BasicActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_notice)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        tvTitle.text = getString(R.string.other_notice)
        other_notice_subject.text = intent.getStringExtra(SUBJECT_OTHER) ?: ""
        other_notice_content.text = intent.getStringExtra(CONTENT_OTHER) ?: ""
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
