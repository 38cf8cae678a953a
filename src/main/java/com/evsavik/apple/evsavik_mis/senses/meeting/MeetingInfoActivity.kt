/*
 * Shows one meeting, identified by an ID passed in an intent. It downloads the meeting with
 * HttpApiGun, fills a tabbed view pager, and decides which booking or record actions the options
 * menu offers. onCreate, onResume and onActivityResult each set mrbId before calling
 * fetchMeetingData. The success callback hands the first result to updateUi, which copies its
 * fields into this activity. onPrepareOptionsMenu later reads those fields, so the menu state
 * depends on the last completed fetch.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.MeetingInfoPageViewAdapter
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.HttpFailureHandler
import com.evsavik.apple.evsavik_mis.api.MeetingDataListEcho
import com.evsavik.apple.evsavik_mis.extension.FROM_CREATE_RECORD
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.compareToMeetingStartTime
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.DraftFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_meeting_info.*
import okhttp3.Call
import okhttp3.Response

class MeetingInfoActivity : BasicActivity(){

    private val TAG = MeetingInfoActivity::class.java.simpleName

    /**
     * Request codes for the screens started from the menu; onActivityResult acts on REQ_CANCEL and
     * on DraftFragment.REQ_DRAFT.
     */
    private val REQ_CANCEL = 638
    private val REQ_EDIT_BOOKING = 639
    private val REQ_MODIFY_RECORD = 640

    /**
     * Must be assigned before fetchMeetingData runs, because reading a lateinit property before
     * assignment throws.
     */
    private lateinit var mrbId: String

    private var editMeetingMenuItem: MenuItem? = null
    private var cancelMeetingMenuItem: MenuItem? = null
    private var editRecordMenuItem: MenuItem? = null

    /**
     * These copies of the latest MeetingData are written only in updateUi, so they keep their
     * defaults until the first successful fetch.
     */
    private var bookingOwn = ""
    private var startDate = ""
    private var startTime = ""
    private var endTime = ""
    private var cancelStatus = ""
    private var saveStatus = ""
    /**
     * Set just before a fetch so that the following updateUi opens the second page; updateUi
     * clears it again.
     */
    private var fromCreateRecord = false
    /**
     * Assigned in updateUi and read by the edit_meeting action and by isMeetingRecordEditable.
     */
    private lateinit var mMeetingData:MeetingData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_info)
        // Fetches only when the launching intent carries an MRB_ID extra; without it the pager
        // stays empty.
        this.intent?.let {
            it.getStringExtra(MRB_ID)?.let {
                mrbId = it
                fetchMeetingData()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that onResume checks the extras of the newest intent, not
        // the launching one.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // Both extras are removed afterwards, so each intent triggers this reload at most once,
        // not on every resume.
        if (intent.hasExtra(FROM_CREATE_RECORD)){
            //先清空畫面
            meeting_info_viewpager.adapter = null

            this.intent?.let {
                it.getStringExtra(MRB_ID)?.let {
                    mrbId = it
                    fromCreateRecord = true
                    fetchMeetingData()
                }
            }

            intent.removeExtra(MRB_ID)
            intent.removeExtra(FROM_CREATE_RECORD)
        }
    }

    /**
     * The network callback calls this off the main thread, so all view work is posted through
     * runOnUiThread.
     */
    private fun updateUi(meetingData: MeetingData)=
        runOnUiThread{
            val fragmentManager = this@MeetingInfoActivity.supportFragmentManager
            // A new adapter is built for every update, so the pages always show the meeting data
            // just received.
            meeting_info_viewpager.adapter= MeetingInfoPageViewAdapter(fragmentManager, meetingData,this)
            meeting_info_tabbar1.setupWithViewPager(meeting_info_viewpager)
            meeting_info_viewpager.setPageTransformer(true, ZoomOutPageTransformer())

            initialAppBar()

            tvTitle.text = meetingData.meeting_Subject
            // onPrepareOptionsMenu reads these fields to decide which actions are enabled or
            // visible.
            bookingOwn= meetingData.bookingOwner_Account
            startDate = meetingData.startDate
            startTime = meetingData.startTime
            endTime= meetingData.endTime
            cancelStatus = meetingData.meeting_Cancel
            saveStatus = meetingData.recordStatus
            mMeetingData = meetingData

            Log.d(TAG,meetingData.toString())

            if (fromCreateRecord){
                //從建立記錄回來要直接指向第二個page
                meeting_info_viewpager.currentItem = 1
                // Reset so that later refreshes keep whatever page the user is on.
                fromCreateRecord = false
            }

        }

    private fun fetchMeetingData(){

        HttpApiGun.downloadMeetingData(mrbId,object : MeetingDataListEcho(){
            // first() throws when the server returns an empty array.
            override fun onSuccess(body: Array<MeetingData>) = updateUi(body.first())
            override fun onError(call: Call, error: Any) {
                if (error is Response){
                    // A 400 response shows nothing. Other status codes and non-Response errors are
                    // shown as a long toast built from HttpFailureHandler.parse.
                    when(error.code){
                        400 ->{

                        }
                        else ->{
                            this@MeetingInfoActivity.showLongToast(this@MeetingInfoActivity,HttpFailureHandler().parse(error))
                        }
                    }
                }else{
                    this@MeetingInfoActivity.showLongToast(this@MeetingInfoActivity,HttpFailureHandler().parse((error)))
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK are ignored. A completed cancel closes this screen. A draft
        // result reloads using the ID the draft screen returns, clears the pager and then lands on
        // the second page.
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode){
                REQ_CANCEL ->{
                    finish()
                }
                DraftFragment.REQ_DRAFT ->{
                    data?.let {
                        it.getStringExtra(MRB_ID)?.let {
                            mrbId = it
                            fromCreateRecord = true
                            meeting_info_viewpager.adapter = null
                            fetchMeetingData()
                        }
                    }
                }
            }
        }
    }

    private fun initialAppBar() {
        // Replaces the default title with the abs_layout view that holds tvTitle, while keeping
        // the up button.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meeting_info_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        editMeetingMenuItem = menu?.findItem(R.id.edit_meeting)
        cancelMeetingMenuItem = menu?.findItem(R.id.cancel_meeting)
        editRecordMenuItem = menu?.findItem(R.id.edit_meeting_record)

        invalidateOptionsMenu()

        // Edit and cancel are disabled if the current user is not the booking owner, if
        // compareToMeetingStartTime returns true for startDate and endTime, or if the meeting is
        // cancelled. The !! throws if currentEmployeeProfile is null.
        if (bookingOwn != MainActivity.currentEmployeeProfile!!.user_Account || //身分 定義此會議僅可經由預約編輯者編輯(你僅能編輯你自己的會議)
            compareToMeetingStartTime(startDate, endTime)||
            cancelStatus != "0"// 要是会议已被取消就无法再修改或取消
        ) {
            editMeetingMenuItem?.isEnabled = false
            cancelMeetingMenuItem?.isEnabled = false
        }

        // Once the record status is "Save", the booking actions are hidden and only record editing
        // is offered, subject to isMeetingRecordEditable.
        if ("Save" == saveStatus){
            editMeetingMenuItem?.isVisible = false
            cancelMeetingMenuItem?.isVisible = false
            editRecordMenuItem?.isVisible = true
            editRecordMenuItem?.isEnabled = isMeetingRecordEditable(mMeetingData.recordLastModifyDate)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.edit_meeting ->{
                MeetingDetailActivity.startForResult(this, REQ_EDIT_BOOKING,mMeetingData)
            }
            R.id.cancel_meeting ->{
                val cancelIntent = Intent(this, CancelMeetingActivity::class.java)
                cancelIntent.putExtra(MRB_ID, mrbId)
                startActivityForResult(cancelIntent, REQ_CANCEL)
            }
            R.id.edit_meeting_record ->{
                // Starts the record editor only while the item is enabled, so tapping a disabled
                // item does nothing.
                if (editRecordMenuItem?.isEnabled == true){
                    CreateMeetingRecordActivity.startForResult(this,REQ_MODIFY_RECORD, mrbId)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * 會議記錄僅在最後修改當天，且由預約者本人才可編輯
     */
    private fun isMeetingRecordEditable(lastEditDateString:String): Boolean {
        var isEditable = false
        try {
            // Parses mMeetingData.recordLastModifyDate as a day only, so it means midnight of that
            // day. The elapsed time is truncated to whole days. For example, a date of today gives
            // under 24 hours, which is 0 days, so the owner may edit. Yesterday gives at least 1
            // day, so the record is locked. A future date gives a negative number, which also
            // passes. A parse failure leaves the result false.
            val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN)
            val lastEditDate = dateFormat.parse(mMeetingData.recordLastModifyDate)
            val differenceTime = Date().time - lastEditDate!!.time
            val difference = TimeUnit.MILLISECONDS.toDays(differenceTime)
            if (difference <= 0 && MainActivity.currentEmployeeProfile!!.user_Account == bookingOwn) {
                isEditable = true
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

        return isEditable
    }
}
