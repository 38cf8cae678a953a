/*
 * Shows when the draft record of one meeting was last edited, and opens that draft for editing on
 * tap. The meeting comes from the arguments. Each onResume, and each OK result from
 * CreateMeetingRecordActivity, downloads the meeting's records by MRB_ID and shows the first one.
 * The loaded record's MRB_ID and MRB_RID are kept in mrbId and mrbRid, which the tap passes to the
 * editor. A tap before the first download finishes therefore sends empty strings.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.HttpFailureHandler
import com.evsavik.apple.evsavik_mis.api.MeetingRecordListEcho
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.extension.MEETING_DATA
import com.evsavik.apple.evsavik_mis.extension.getReadableStartDateForDraft
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingRecord
import com.evsavik.apple.evsavik_mis.senses.meeting.CreateMeetingRecordActivity
import kotlinx.android.synthetic.main.fragment_draft.*
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The meeting travels in the arguments, so the system can build the fragment again after a
 * rotation or a restored process.
 */
class DraftFragment() : Fragment() {
    constructor(meetingData: MeetingData) : this() { arguments = Bundle().apply { putSerializable(MEETING_DATA, meetingData) } }
    /**
     * Read from the arguments on every access. It throws if the fragment was built with the
     * no-argument constructor and no arguments were set.
     */
    val meetingData: MeetingData get() = arguments!!.getSerializable(MEETING_DATA) as MeetingData

    private val TAG = DraftFragment::class.java.simpleName
    private val client: OkHttpClient = ServerApi.evsavikHttpClient
    private var mrbId = ""
    private var mrbRid = ""

    companion object {
        /**
         * The same request code starts the editor and is matched in onActivityResult.
         */
        var REQ_DRAFT = 129
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.fragment_draft,
        container, false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //click to CreateMeetingRecordActivity
        draft_container.setOnClickListener {
            // TAG is passed along with the ids, so the editor receives this class's simple name.
            CreateMeetingRecordActivity.startForResult(this, REQ_DRAFT, mrbId, mrbRid, TAG)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the result code and the request code must match, so a cancelled edit does not
        // reload.
        if(resultCode == Activity.RESULT_OK && requestCode == REQ_DRAFT){
            fetchMeetingRecord2()
        }
    }

    override fun onResume() {
        super.onResume()
        fetchMeetingRecord2()
    }

    private fun fetchMeetingRecord2() {
        HttpApiGun.downloadMeetingRecord(meetingData.MRB_ID, object : MeetingRecordListEcho() {
            override fun onSuccess(recordData: Array<MeetingRecord>) {
                // Only the first record is shown, and first() needs the array to be non-empty.
                initialUi(recordData.first())
            }//onSuccess

            override fun onError(call: Call, error: Any) {
                // A 400 response is ignored without a message. Other errors show a long toast, but
                // only while the fragment is still attached to an activity.
                if (error is Response && error.code == 400) return
                activity?.let {
                    it.showLongToast(it, HttpFailureHandler().parse(error))
                }
            }//onError

        })//download from recordData from server
    }//fetchMeetingRecord2

    private fun initialUi(meetingRecord: MeetingRecord){
        // runOnUiThread runs at once on the main thread and posts there otherwise, so the views
        // are touched on the main thread whichever thread the callback uses. A fragment with no
        // activity skips the update.
        activity?.runOnUiThread {
            // a page replaced while the record loaded has no view left to fill
            view ?: return@runOnUiThread
            //上次修改時間
            val lastEdit = activity?.resources?.getString(R.string.last_edit_time)
            val readableTime = getReadableStartDateForDraft(meetingRecord.lastModifyDate)
            draft_dtail.text = "$lastEdit $readableTime"

            // Saving the ids here points the next tap at the record just shown.
            mrbId = meetingRecord.MRB_ID
            mrbRid = meetingRecord.MRB_RID
        }
    }

}
