/*
 * Picks a guidance message for the job-assignment tab based on three things: the meeting's purpose
 * code, the result of compareToMeetingStartTime on its start date and time, and whether the
 * signed-in employee is the meeting's recorder. onViewCreated reads the meeting back from the
 * arguments bundle. It fills a header and two content lines and may swap the image. A second check
 * then overwrites the header and blanks both lines for anyone but the recorder.
 * MainActivity.currentEmployeeProfile must already be set when the view is created, or the
 * recorder check throws.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.MEETING_DATA
import com.evsavik.apple.evsavik_mis.extension.compareToMeetingStartTime
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

class JobAssignmentFragment() : Fragment() {
    // The meeting travels in the arguments, so the system can build the fragment again after a
    // rotation or a restored process.
    constructor(meetingData: MeetingData) : this() { arguments = Bundle().apply { putSerializable(MEETING_DATA, meetingData) } }
    /**
     * Deserialises from the bundle on every access. It throws if the fragment was built with the
     * no-argument constructor and never given arguments.
     */
    val meetingData: MeetingData get() = arguments!!.getSerializable(MEETING_DATA) as MeetingData

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_job_assignment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All nine strings are read up front from the host activity's resources, so the fragment
        // must be attached here; activity!! throws otherwise.
        val meetingNotStartYet = activity!!.resources.getString(R.string.meeting_not_start_yet)
        val maybeReadBasicInfoFirst = activity!!.resources.getString(R.string.maybe_read_basic_info_first)
        val comebackReadItLater = activity!!.resources.getString(R.string.comeback_read_it_later)
        val waitForRecordCreate = activity!!.resources.getString(R.string.wait_for_record_create)
        val beforeYouForgetIt = activity!!.resources.getString(R.string.before_you_forget_it)
        val completRecordASAP = activity!!.resources.getString(R.string.complet_record_asap)
        val noRequireForJob = activity!!.resources.getString(R.string.no_require_for_job)
        val afterCompleteMeetingMinutes = activity!!.resources.getString(R.string.after_complete_meeting_minutes)
        val thenAssignTaskItems = activity!!.resources.getString(R.string.then_assign_task_items)

        // Any purpose code other than "Meeting" gets the not-required header, empty content and
        // the layout's own image. For a "Meeting", a true result from compareToMeetingStartTime
        // selects the rest image with the record-pending text, and false selects the wait image
        // with the not-started text.
        if (meetingData.meetingPurpose_NO != "Meeting") {
            requireView().findViewById<TextView>(R.id.header_tv).text = noRequireForJob
            requireView().findViewById<TextView>(R.id.content_1).text = ""
            requireView().findViewById<TextView>(R.id.content_2).text = ""
        }else if(compareToMeetingStartTime(meetingData.startDate,meetingData.startTime)){
            requireView().findViewById<ImageView>(R.id.imageView_boat).setImageResource(R.drawable.meeting_bg_rest)
            requireView().findViewById<TextView>(R.id.header_tv).text = waitForRecordCreate
            requireView().findViewById<TextView>(R.id.content_1).text = afterCompleteMeetingMinutes
            requireView().findViewById<TextView>(R.id.content_2).text = thenAssignTaskItems
        }else{
            requireView().findViewById<ImageView>(R.id.imageView_boat).setImageResource(R.drawable.meeting_bg_wait)
            requireView().findViewById<TextView>(R.id.header_tv).text = meetingNotStartYet
            requireView().findViewById<TextView>(R.id.content_1).text = maybeReadBasicInfoFirst
            requireView().findViewById<TextView>(R.id.content_2).text = comebackReadItLater
        }
        // This runs after the branch above, so it overrides only the text and keeps whichever
        // image was set. For example, a non-recorder viewing a "Meeting" for which
        // compareToMeetingStartTime returned false sees the wait image with the record-pending
        // header and two empty lines.
        if (meetingData.meeting_Recorder_Account != MainActivity.currentEmployeeProfile!!.user_Account){
            requireView().findViewById<TextView>(R.id.header_tv).text = if(meetingData.meetingPurpose_NO == "Meeting") waitForRecordCreate else noRequireForJob
            requireView().findViewById<TextView>(R.id.content_1).text = ""
            requireView().findViewById<TextView>(R.id.content_2).text = ""
        }
    }
}
