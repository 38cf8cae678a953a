/*
 * Displays one meeting's details and its attachment list. onCreate builds a Groupie adapter once.
 * onViewCreated attaches it to the horizontal list, reveals the project row when a project name is
 * present, calls fillUpForm and then handleAttachFile, and finally registers a click handler.
 * fillUpForm writes the text fields, swaps the weekday label for a localised one, and appends a
 * status that getStatus works out from the current clock. handleAttachFile pairs original file
 * names with server file names by position to build the clickable rows that open each file's URL
 * in another app.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook.get_mainActivity
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.MEETING_DATA
import com.evsavik.apple.evsavik_mis.extension.getReadableStartDateForMeeting
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetailInfo
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The meeting travels in the arguments, so the system can build the fragment again after a
 * rotation or a restored process.
 */
class MeetingInfoFragment() : Fragment() {
    constructor(meetingData: MeetingData) : this() { arguments = Bundle().apply { putSerializable(MEETING_DATA, meetingData) } }
    /**
     * Deserialises from the arguments bundle on each access and throws if no arguments were set.
     */
    val meetingData: MeetingData get() = arguments!!.getSerializable(MEETING_DATA) as MeetingData

    /**
     * The adapter is created in onCreate, so it outlives any single view. onViewCreated
     * re-attaches it to each new RecyclerView, and handleAttachFile empties it first so rows are
     * not duplicated.
     */
    private lateinit var groupAdapter:GroupAdapter<ViewHolder>
    private val TAG = MeetingInfoFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupAdapter = GroupAdapter<ViewHolder>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_meeting_info, container, false)
    }

    /**
     * Both lists persist for the fragment's lifetime and are cleared and refilled by
     * handleAttachFile on each new view.
     */
    private val originAttachFiles = mutableListOf<String>()
    private val serverAttachedFiles = mutableListOf<String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.file_recyclerview_horizontal).adapter = groupAdapter
        Log.d(TAG,meetingData.toString())
        // The project row is only ever made visible here. When proj_Name is empty, it keeps
        // whatever visibility the layout gives it.
        if (meetingData.proj_Name.isNotEmpty()){
            requireView().findViewById<ConstraintLayout>(R.id.purpose_layout).visibility = View.VISIBLE
        }

        //填入內容
        fillUpForm()
        // 處裡附件
        handleAttachFile()

        // The cast holds because handleAttachFile adds only AddFileRowDetailInfo items. The URL is
        // handed to whatever app claims ACTION_VIEW for it, and when none does, the
        // ActivityNotFoundException becomes a short toast instead of a crash.
        groupAdapter.setOnItemClickListener { item, _ ->
            val addFileRowDetailInfo = (item as AddFileRowDetailInfo)
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(addFileRowDetailInfo.url)
            try {
                startActivity(browserIntent)
            } catch (anf: ActivityNotFoundException) {
                Toast.makeText(activity!!, "Can't support this file format", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun fillUpForm() {
        requireView().findViewById<TextView>(R.id.meetingname_tv).text = meetingData.meeting_Subject
        requireView().findViewById<TextView>(R.id.type_tv).text = meetingData.meetingPurpose
        requireView().findViewById<TextView>(R.id.relate_tv).text = meetingData.proj_Name
        // This expects the helper's text to contain a "∙" separator. Part 0 is kept with the
        // separator re-added, and part 1 must exist or the lookup below throws.
        val readableStartDateForMeeting = getReadableStartDateForMeeting(meetingData.startDate).split("∙")
        var showDate = readableStartDateForMeeting[0] + "∙"

        // Maps the Chinese weekday label to the matching localised string. Any other label matches
        // no branch, so showDate ends in "∙" with no day.
        when(readableStartDateForMeeting[1]){
            "周一"->{
                showDate += get_mainActivity().resources.getString(R.string.monday)
            }
            "周二"->{
                showDate += get_mainActivity().resources.getString(R.string.tuesday)
            }
            "周三"->{
                showDate += get_mainActivity().resources.getString(R.string.wednesday)
            }
            "周四" ->{
                showDate += get_mainActivity().resources.getString(R.string.thursday)
            }
            "周五" ->{
                showDate += get_mainActivity().resources.getString(R.string.friday)
            }
            "周六" ->{
                showDate += get_mainActivity().resources.getString(R.string.saturday)
            }
            "周日" ->{
                showDate += get_mainActivity().resources.getString(R.string.sunday)
            }
        }


        requireView().findViewById<TextView>(R.id.date_tv).text = showDate
        // An empty cancelReason hides both cancel rows; any other value is shown as the reason
        // text.
        if (meetingData.cancelReason == ""){
            requireView().findViewById<ConstraintLayout>(R.id.cancel).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.cancel_1).visibility = View.GONE
        }else{
            requireView().findViewById<TextView>(R.id.cancel_reason_content_tv).text = meetingData.cancelReason
        }
        // For a start time of "09:00" and an end time of "10:30", this reads "09:00-10:30 ∙ "
        // followed by the status from getStatus.
        requireView().findViewById<TextView>(R.id.cdate_tv).text = meetingData.startTime + "-" + meetingData.endTime + " ∙ " + getStatus()
        // Unescapes "&amp;" and puts each comma-separated room on its own line, so "A&amp;B,C"
        // becomes "A&B" and "C" on two lines.
        requireView().findViewById<TextView>(R.id.site_tv).text = meetingData.MR_Name.replace("&amp;","&").replace(",","\n")
        requireView().findViewById<TextView>(R.id.host_tv).text = meetingData.meeting_Chairman_Name
        requireView().findViewById<TextView>(R.id.recorder_tv).text = meetingData.meeting_Recorder_Name

        val member_tv1 = meetingData.conferee.replace(",","\n")
        val member_tv2 = meetingData.temporary_Conferee.replace(",","\n")
        val member_out_tv = meetingData.conferee_Outside
        // Regular and temporary attendees are joined with a newline, so an empty temporary list
        // leaves a trailing blank line.
        requireView().findViewById<TextView>(R.id.member_tv).text = member_tv1+"\n"+member_tv2
        requireView().findViewById<TextView>(R.id.member_out_tv).text = member_out_tv
    }

    private fun handleAttachFile() {
        // Clearing first keeps a recreated view from piling up duplicate names and rows.
        originAttachFiles.clear()
        serverAttachedFiles.clear()
        groupAdapter.clear()
        // The isNotEmpty guards matter because splitting an empty string yields one empty entry,
        // which would otherwise count as a file.
        if (meetingData.attFileName_Ori.isNotEmpty()) {
            originAttachFiles.addAll(meetingData.attFileName_Ori.split(","))
        }
        if (meetingData.attFileName.isNotEmpty()) {
            serverAttachedFiles.addAll(meetingData.attFileName.split(","))
        }

        if (originAttachFiles.isNotEmpty()) {
            // Names are paired by position. An original name with no server name at the same index
            // produces no row, while surplus server names are never read.
            originAttachFiles.forEachIndexed { index, fileOriName ->
                if (index < serverAttachedFiles.size) {
                    // The type is the text after the last dot, and a name with no dot yields the
                    // whole name.
                    val fileType = fileOriName.split(".").last()
                    val fileName = serverAttachedFiles[index]
                    // The link is the meeting's fileURL with the server-side name appended
                    // directly, with no separator added.
                    val url = meetingData.fileURL+fileName
                    groupAdapter.add(
                        AddFileRowDetailInfo(
                            fileOriName,
                            fileType,
                            url
                        )
                    )
                }
            }
            //設定檔案數量
            requireView().findViewById<TextView>(R.id.file_tv).text = originAttachFiles.size.toString() + "${activity?.resources?.getString(R.string.attacheds)}"
        }
    }

    /**
     * Any meeting_Cancel value other than "0" reports cancelled without parsing times. Otherwise
     * the start and end times are both parsed on startDate in "yyyy/MM/dd HH:mm" form, and a
     * mismatched format throws ParseException.
     */
    private fun getStatus():String{
        if (meetingData.meeting_Cancel != "0"){
            return activity!!.resources.getString(R.string.canceled)
        }else {
            val now_ca = Calendar.getInstance()
            val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINESE)
            val sd = simpleDateFormat.parse(meetingData.startDate+" "+meetingData.startTime)
            val ed = simpleDateFormat.parse(meetingData.startDate+" "+meetingData.endTime)
            val now = now_ca.time

            // A time before the start reports not started, and a time after the end reports
            // finished. A time strictly between the two reports in progress: with a 09:00–10:30
            // meeting, 09:45 falls in that branch.
            if (now.compareTo(sd) < 0) {
                return activity?.resources?.getString(R.string.not_start_yet) ?: ""
            } else if (now.compareTo(ed) > 0) {
                return activity?.resources?.getString(R.string.finish) ?: ""
            } else if (now.compareTo(sd) > 0 && now.compareTo(ed) < 0) {
                return activity?.resources?.getString(R.string.proceeded) ?: ""
            } else {
                return activity?.resources?.getString(R.string.canceled) ?: ""
            }
        }
    }

}
