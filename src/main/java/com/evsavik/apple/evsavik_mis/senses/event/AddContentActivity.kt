/*
 * Shows a screen for creating new content that displays today's date and weekday, and opens the
 * work, chat, meeting or project creation screen from its buttons. While the activity is alive it
 * publishes itself through the shared _addContentActivity reference, and onDestroy clears that
 * reference again. When _modeHRNO is set, the project, work and meeting rows are hidden and the
 * chat entry stays visible.
 */
package com.evsavik.apple.evsavik_mis.senses.event

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.Brook._addContentActivity
import com.evsavik.apple.evsavik_mis.Brook._modeHRNO
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.FILTER_NO_ID_EMPLOYEE
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.AddMeetingActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AddContentActivity : BasicActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_content)

        Slidr.attach(this)
        // Set only after the layout is inflated; onDestroy resets it to null so the shared
        // reference does not outlive this activity.
        _addContentActivity = this
        initializeUI()


        if(_modeHRNO) {
            findViewById<LinearLayout>(R.id.add_project).visibility = View.GONE
            findViewById<LinearLayout>(R.id.add_work).visibility = View.GONE
            findViewById<LinearLayout>(R.id.add_meeting).visibility = View.GONE
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        _addContentActivity = null
    }

    private fun initializeUI() {

        val today = Calendar.getInstance()
        // The date uses a fixed English pattern, so March 5 renders as "03 / 05". The weekday uses
        // dLocale, so its name follows that locale instead.
        val dateFormat = SimpleDateFormat("MM / dd", Locale.ENGLISH)
        val dayOfWeekFormat = SimpleDateFormat("E", dLocale)
        val dateTv = findViewById<TextView>(R.id.date_tv)
        dateTv.text = dateFormat.format(today.time)
        val weekTV = findViewById<TextView>(R.id.week_tv)
        weekTV.text = dayOfWeekFormat.format(today.time)




        findViewById<ImageButton>(R.id.add_cancel_btn).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.add_work_btn).setOnClickListener {
            val startIntent = Intent(this, AddWorkActivity::class.java)
            startActivity(startIntent)
        }

        findViewById<Button>(R.id.add_chat_btn).setOnClickListener {
            val startIntent = Intent(this, AddChatActivity::class.java)
            // Passes false under FILTER_NO_ID_EMPLOYEE for the chat screen to read.
            startIntent.putExtra(FILTER_NO_ID_EMPLOYEE, false)
            startActivity(startIntent)
        }

        findViewById<Button>(R.id.add_meeting_btn).setOnClickListener {
            val startIntent = Intent(this, AddMeetingActivity::class.java)
            // If an AddMeetingActivity is already in the task, the activities above it are closed
            // instead of another copy being stacked on top.
            startIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(startIntent)
        }

        findViewById<Button>(R.id.add_project_btn).setOnClickListener {
            val startIntent = Intent(this, AddProjActivity::class.java)
            startActivity(startIntent)
        }

    }


}
