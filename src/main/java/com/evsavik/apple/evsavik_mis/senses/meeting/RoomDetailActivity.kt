/*
 * Shows the details of one meeting room passed in by the starting intent. onCreate inflates the
 * layout, reads the MeetingRoom extra, sets up a custom action bar title and then fills each
 * field. updateUi depends on meetingRoom already being set, so the extra must be read first. The
 * up arrow and the home menu item both end in onBackPressed, which closes the screen.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.SELECTED_MEETING_ROOM
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingRoom
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import kotlinx.android.synthetic.main.activity_room_detail.*

class RoomDetailActivity : BasicActivity() {

    private val TAG: String = RoomDetailActivity::class.java.simpleName
    private lateinit var meetingRoom: MeetingRoom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_detail)
        // Portrait is forced only below Android 8.0 (API 26). On newer versions the orientation is
        // not set here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Slidr lets the user close this screen with a swipe from the edge.
        Slidr.attach(this)
        // If the extra is missing or is not a MeetingRoom, this cast throws and the screen cannot
        // open.
        meetingRoom = intent.getSerializableExtra(SELECTED_MEETING_ROOM) as MeetingRoom
        initialAppBar()
        updateUi()
    }

    private fun updateUi(){
        // An equipment flag counts as present only when it equals the string "1". Any other value,
        // null included, shows the no text. Capacity is the count followed directly by the people
        // text, so a count of 8 shows as 8 and then that text, with no space between them.
        val yes = resources.getString(R.string.yes)
        val no = resources.getString(R.string.no)
        val people = resources.getString(R.string.people)
        //room_iv
        if(isValidContextForGlide(this)) {
            // The image is loaded only when isValidContextForGlide passes for this activity.
            // Otherwise room_iv keeps whatever the layout gives it.
            Glide.with(this).load(meetingRoom.roomImgPath).centerInside().into(room_iv)
        }
        //name_tv
        name_tv.text = "${meetingRoom.MR_Company} ∙ ${meetingRoom.MR_NO}"
        //location_tv
        location_tv.text = meetingRoom.MR_Name
        //capacicy_tv
        capacicy_tv.text = "${meetingRoom.capacityCnt.toString()}${people}"
        //video_tv
        video_tv.text = if(meetingRoom.videoEqu == "1") yes else no
        //witeboard_type_tv
        witeboard_type_tv.text = meetingRoom.whiteboardType
        //wireless_tv
        wireless_tv.text = if(meetingRoom.wireless_Network == "1") yes else no
        //ethernet_tv
        ethernet_tv.text = if(meetingRoom.wired_Network == "1") yes else no
        //DVD_tv
        DVD_tv.text = if(meetingRoom.computer == "1") yes else no
        //projector_tv
        projector_tv.text = meetingRoom.projectorType
    }

    private fun initialAppBar(){
        // The custom abs_layout view replaces the normal title, so the title text is set on its
        // tvTitle view below.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Zero elevation removes the action bar's shadow.
        supportActionBar?.elevation = 0.0f
        //初始abs_layout
        val tvTitle = findViewById<View>(R.id.tvTitle) as AppCompatTextView
        tvTitle.text = resources.getString(R.string.meeting_room_introduce)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow closes the screen the same way the back key does.
        onBackPressed()
        return true
    }

    // A null item, or any id other than R.id.home, goes to the default handling.
    override fun onOptionsItemSelected(item: MenuItem?) =
        when(item?.itemId){
            R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

}
