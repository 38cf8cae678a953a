/*
 * Shows one meeting's record status and, for the meeting's recorder, a way to start writing the
 * record. The meeting is read back from the fragment arguments on every access of meetingData.
 * onViewCreated fills the image, header and two text lines in two passes: first by the start-time
 * check, then by an override when the signed-in employee is not the recorder. The add button's
 * click handler starts the record creation screen with REQ_REC and the meeting's MRB_ID.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.MEETING_DATA
import com.evsavik.apple.evsavik_mis.extension.compareToMeetingStartTime
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.CreateMeetingRecordActivity

/**
 * The meeting travels in the arguments, so the system can build the fragment again after a
 * rotation or a restored process.
 */
class MeetingRecordFragment() : Fragment() {
    constructor(meetingData: MeetingData) : this() { arguments = Bundle().apply { putSerializable(MEETING_DATA, meetingData) } }
    /**
     * Throws if arguments are missing or hold no MEETING_DATA entry, because of the forced
     * non-null and the cast to a non-null type.
     */
    val meetingData: MeetingData get() = arguments!!.getSerializable(MEETING_DATA) as MeetingData
    private val TAG = MeetingRecordFragment::class.java.simpleName

    companion object {
        /**
         * Request code handed to CreateMeetingRecordActivity.startForResult; kept in the companion
         * so it can be read without an instance of the fragment.
         */
        val REQ_REC = 832
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_meeting_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // All strings are resolved up front through the host activity, so the fragment must be
        // attached when its view is created; activity!! throws otherwise.
        val meetingNotStartYet = activity!!.resources.getString(R.string.meeting_not_start_yet)
        val maybeReadBasicInfoFirst = activity!!.resources.getString(R.string.maybe_read_basic_info_first)
        val comebackReadItLater = activity!!.resources.getString(R.string.comeback_read_it_later)
        val waitForRecordCreate = activity!!.resources.getString(R.string.wait_for_record_create)
        val beforeYouForgetIt = activity!!.resources.getString(R.string.before_you_forget_it)
        val completRecordAsap = activity!!.resources.getString(R.string.complet_record_asap)
        val noRequireForRecord = activity!!.resources.getString(R.string.no_require_for_record)


        // When the extension returns true for startDate and startTime, the record prompts are
        // shown; otherwise the waiting prompts are shown and the add button is hidden.
        if (meetingData.startDate.compareToMeetingStartTime(meetingData.startTime)) {
            //has start
            requireView().findViewById<ImageView>(com.evsavik.apple.R.id.imageView_boat)
                .setImageResource(R.drawable.meeting_bg_rest)
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.header_tv)
                .text = waitForRecordCreate
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.content_1).text =
                beforeYouForgetIt
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.content_2).text =
                completRecordAsap
            // Even after the start, the button appears only when meeting_Cancel equals the string
            // "0"; any other value hides it.
            requireView().findViewById<Button>(com.evsavik.apple.R.id.add_record_btn).visibility =
                if (meetingData.meeting_Cancel == "0") View.VISIBLE else View.GONE

        } else {
            //not start yet
            requireView().findViewById<ImageView>(com.evsavik.apple.R.id.imageView_boat)
                .setImageResource(R.drawable.meeting_bg_wait)
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.header_tv)
                .text = meetingNotStartYet
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.content_1).text =
                maybeReadBasicInfoFirst
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.content_2).text =
                comebackReadItLater
            requireView().findViewById<Button>(com.evsavik.apple.R.id.add_record_btn).visibility = View.GONE

        }


        // Runs after the start branch, so it overrides it: for anyone other than the recorder, the
        // header becomes the waiting-for-record text, both content lines are cleared and the
        // button is hidden, whatever the start state. Throws if currentEmployeeProfile is null.
        if(meetingData.meeting_Recorder_Account != MainActivity.currentEmployeeProfile!!.user_Account){
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.header_tv)
                .text = waitForRecordCreate
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.content_1).text =
                ""
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.content_2).text =
                ""
            requireView().findViewById<Button>(com.evsavik.apple.R.id.add_record_btn).visibility = View.GONE
        }


        // The listener is attached even when the button is hidden, so it can only fire while the
        // button is visible. The host activity, not this fragment, is passed to startForResult.
        requireView().findViewById<Button>(com.evsavik.apple.R.id.add_record_btn).setOnClickListener {
            CreateMeetingRecordActivity.startForResult(activity!!, REQ_REC, meetingData.MRB_ID)
        }
    }

}
