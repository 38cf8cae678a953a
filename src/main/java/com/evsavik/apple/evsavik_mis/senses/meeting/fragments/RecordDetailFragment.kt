/*
 * Shows one meeting's record: chairman, recorder, minutes text, each conferee's attendance, and a
 * list of attachments that open in an external viewer. The meeting comes from the fragment
 * arguments. On every onResume the fragment asks the server for that meeting's records and hands
 * the first one to initialUi. initialUi clears the adapters and attachment lists, then normalises
 * the minutes text, fills the form and member list, and builds the attachment rows, in that order.
 * The participant section starts expanded and is toggled by a header tap, tracked by isCollasped.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.HttpFailureHandler
import com.evsavik.apple.evsavik_mis.api.MeetingRecordListEcho
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.extension.MEETING_DATA
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetailInfo
import com.evsavik.apple.evsavik_mis.model.RecordMember
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingRecord

import okhttp3.Call
import okhttp3.Response

class RecordDetailFragment() : Fragment() {
    // The meeting travels in the arguments, so the system can build the fragment again after a
    // rotation or a restored process.
    constructor(meetingData: MeetingData) : this() { arguments = Bundle().apply { putSerializable(MEETING_DATA, meetingData) } }
    /**
     * Read from the arguments on each access, so the fragment needs arguments holding a
     * MeetingData under MEETING_DATA; without them the !! or the cast throws.
     */
    val meetingData: MeetingData get() = arguments!!.getSerializable(MEETING_DATA) as MeetingData
    private val TAG = RecordDetailFragment::class.java.simpleName
    private val client = ServerApi.getEvsavikHttpClient()
    lateinit var fileGroupAdapter: GroupAdapter<ViewHolder>
    private lateinit var memberGroupAdapter: GroupAdapter<ViewHolder>
    /**
     * True means the participant section is hidden and the header ends in ▼. False means it is
     * shown with ▲. onViewCreated sets it to false.
     */
    private var isCollasped: Boolean = true
    /**
     * Names parsed by fillUpForm. Each list is replaced, not appended to, whenever the record's
     * matching field is non-empty.
     */
    private var absentConferees = mutableListOf<String>()
    private var conferees = mutableListOf<String>()
    private var tempConferees = mutableListOf<String>()
    /**
     * Display names of the attachments, paired by index with serverAttachedFiles. handleAttachFile
     * only appends to both lists, so clearAdatper must empty them before each fill.
     */
    private var originAttachedfFiles = mutableListOf<String>()
    private var serverAttachedFiles = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapters are built here rather than in onViewCreated, so they outlive a destroyed
        // view and are attached again to the new RecyclerViews.
        fileGroupAdapter = GroupAdapter<ViewHolder>()
        memberGroupAdapter = GroupAdapter<ViewHolder>()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_record_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rhTextView: TextView = requireView().findViewById(R.id.header_title)
        rhTextView.text = "${activity!!.resources.getString(R.string.participant_status)} ▲"

        // The section starts expanded, matching the ▲ set just above.
        val collapsedView: LinearLayout = requireView().findViewById(R.id.content_collapsed)
        collapsedView.visibility = VISIBLE
        isCollasped = false

        val collapsedContainer: ConstraintLayout =
            requireView().findViewById(R.id.toggle_collapsed)
        // Each tap flips between expanded (content VISIBLE, ▲) and collapsed (GONE, ▼), reading
        // and updating isCollasped.
        collapsedContainer.setOnClickListener {
            if (isCollasped) {
                val rhTextView: TextView = requireView().findViewById(R.id.header_title)
                rhTextView.text = "${activity!!.resources.getString(R.string.participant_status)} ▲"

                val collapsedView: LinearLayout = requireView().findViewById(R.id.content_collapsed)
                collapsedView.visibility = VISIBLE
                isCollasped = false
            } else {
                val rhTextView: TextView = requireView().findViewById(R.id.header_title)
                rhTextView.text = "${activity!!.resources.getString(R.string.participant_status)} ▼"

                val collapsedView: LinearLayout = requireView().findViewById(R.id.content_collapsed)
                collapsedView.visibility = GONE
                isCollasped = true
            }

        }

        val fileRecycleview: RecyclerView =
            requireView().findViewById(R.id.record_file_recycleview)
        fileRecycleview.adapter = fileGroupAdapter

        val memberRecycleview: RecyclerView =
            requireView().findViewById(R.id.record_member_recycler)
        memberRecycleview.adapter = memberGroupAdapter

    }

    override fun onResume() {
        super.onResume()
        // The record is fetched again on every resume. initialUi clears the old rows first, so
        // repeated loads do not duplicate entries.
        fetchMeetingRecord2()
    }

    private fun fetchMeetingRecord2() {
        HttpApiGun.downloadMeetingRecord(
            meetingData.MRB_ID,
            object : MeetingRecordListEcho() {
                override fun onSuccess(body: Array<MeetingRecord>) {
                    // Only the first record in the response is shown.
                    val meetingRecord: MeetingRecord = body.first()
                    initialUi(meetingRecord)
                }

                // A Response with code 400 is dropped silently. Any other Response or error object
                // is turned into toast text by HttpFailureHandler. The toast only appears if an
                // activity is still attached.
                override fun onError(call: Call, error: Any) {
                    if (error is Response) {
                        if (error.code == 400) {
                            return
                        }
                    }
                    activity?.let {
                        it.showLongToast(it, HttpFailureHandler().parse(error))
                    }
                }
            })
    }

    /**
     * Needed because fillUpForm and handleAttachFile only add rows and names. Without this, every
     * reload would stack a new copy under the old one.
     */
    fun clearAdatper() {
        memberGroupAdapter.clear()
        fileGroupAdapter.clear()
        originAttachedfFiles.clear()
        serverAttachedFiles.clear()
    }

    private fun initialUi(meetingRecord: MeetingRecord) {
        // View changes are posted to the UI thread. If no activity is attached, nothing runs.
        activity?.runOnUiThread {
            // a page replaced while the record loaded has no view left to fill
            view ?: return@runOnUiThread
            // The order matters. Clearing comes first, and formatRecordContext must rewrite
            // meetingContext before fillUpForm reads it.
            clearAdatper()
            formatRecordContext(meetingRecord)
            fillUpForm(meetingRecord)
            handleAttachFile(meetingRecord)
            // The click listener is set again on each load.
            fileGroupAdapter.setOnItemClickListener { item, view ->
                val fileRow: AddFileRowDetailInfo = item as AddFileRowDetailInfo
                // The attachment URL is handed to whatever app handles ACTION_VIEW for it. If no
                // app matches, startActivity throws and a short toast is shown instead.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(fileRow.url)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        activity!!,
                        "Can't support this file format",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Rewrites the record's text in place, so its result is seen by whoever reads meetingContext
     * afterwards.
     */
    fun formatRecordContext(meetingRecord: MeetingRecord) {
        // "&#x0D;" becomes a line break and a run of four tabs followed by a comma becomes a blank
        // line; fillUpForm later also turns "||Enter||" into a line break.
        meetingRecord.meetingContext = meetingRecord.meetingContext
            .replace("&#x0D;", "\n")
            .replace("\t\t\t\t,", "\n\n")
    }

    fun fillUpForm(meetingRecord: MeetingRecord) {
        val host = meetingRecord.meeting_Chairman_Name
        val recorder = meetingRecord.meeting_Recorder_Name

        val hostTv: TextView = requireView().findViewById(R.id.host_tv)
        hostTv.text = host

        val recorderTv: TextView = requireView().findViewById(R.id.recorder_tv)
        recorderTv.text = recorder

        val contentTv: TextView = requireView().findViewById(R.id.content_tv)
        // For example, "a||Enter||b" is shown as "a", a new line, then "b".
        contentTv.text = meetingRecord.meetingContext.replace("||Enter||", "\n")

        Log.d(TAG, meetingRecord.toString())

        // Each comma-separated entry is "-"-separated; only its second part is kept
        if (meetingRecord.conferee_Absent.isNotEmpty()) {
            // For example, "7-X,9-Y," becomes ["X","Y"]: the trailing empty entry is filtered out
            // and only the part after the first "-" stays. Each remaining entry needs a "-", since
            // r[1] must exist.
            absentConferees = meetingRecord.conferee_Absent.split(",")
                .filter { it.isNotEmpty() }
                .map {
                    val r = it.split("-")
                    r[1]
                }.toMutableList()
        }

        // The host counts as absent only when the name text matches an absent entry exactly.
        if (absentConferees.contains(host)) {
            val hostStatus: TextView = requireView().findViewById(R.id.host_status)
            hostStatus.text = activity!!.resources.getString(R.string.not_participated)
        } else {
            val hostStatus: TextView = requireView().findViewById(R.id.host_status)
            hostStatus.text = activity!!.resources.getString(R.string.participated)
        }

        if (absentConferees.contains(recorder)) {
            val recorderStatus: TextView = requireView().findViewById(R.id.recorder_status)
            recorderStatus.text = activity!!.resources.getString(R.string.not_participated)
        } else {
            val recorderStatus: TextView = requireView().findViewById(R.id.recorder_status)
            recorderStatus.text = activity!!.resources.getString(R.string.participated)
        }

        // Regular conferees use the same "id-name" comma format as the absent list.
        if (meetingRecord.conferee.isNotEmpty()) {
            conferees = meetingRecord.conferee.split(",")
                .filter { it.isNotEmpty() }
                .map {
                    val r = it.split("-")
                    r[1]
                }.toMutableList()
        }

        if (meetingRecord.temporary_Conferee.isNotEmpty()) {
            tempConferees = meetingRecord.temporary_Conferee.split(",")
                .filter { it.isNotEmpty() }
                .map {
                    val r = it.split("-")
                    r[1]
                }.toMutableList()
        }

        // Regular conferees are listed first, then temporary ones. Each is marked by whether its
        // name appears in absentConferees.
        if (conferees.isNotEmpty()) {
            for (c in conferees) {
                val status = if (absentConferees.contains(c)) {
                    activity!!.resources.getString(R.string.not_participated)
                } else {
                    activity!!.resources.getString(R.string.participated)
                }
                memberGroupAdapter.add(RecordMember(c, status))
            }
        }

        if (tempConferees.isNotEmpty()) {
            for (tc in tempConferees) {
                val status = if (absentConferees.contains(tc)) {
                    activity!!.resources.getString(R.string.not_participated)
                } else {
                    activity!!.resources.getString(R.string.participated)
                }

                memberGroupAdapter.add(RecordMember(tc, status))
            }
        }

    }

    fun handleAttachFile(
        meetingRecord: MeetingRecord
    ) {
        // attFileName_Ori holds display names and attFileName holds the server-side names. Both
        // are comma-separated and matched by position.
        val attachOrigin: String = meetingRecord.attFileName_Ori
        if (attachOrigin.isNotEmpty()) {
            originAttachedfFiles.addAll(attachOrigin.split(","))
        }

        val attachServer: String = meetingRecord.attFileName
        if (attachServer.isNotEmpty()) {
            serverAttachedFiles.addAll(attachServer.split(","))
        }
        if (originAttachedfFiles.isNotEmpty()) {
            // A row is made only while a server name exists at the same index. For example,
            // originals "a.pdf,b.doc" with server "s1" give one row: name a.pdf, extension "pdf",
            // URL fileURL+"s1".
            originAttachedfFiles.forEachIndexed { index, f ->
                if (index < serverAttachedFiles.size) {
                    // The extension is the text after the last dot. A name without a dot yields
                    // the whole name.
                    val extension = f.split(".").last()
                    val serverFile = serverAttachedFiles[index]
                    val url = meetingRecord.fileURL + serverFile
                    fileGroupAdapter.add(AddFileRowDetailInfo(f, extension, url))
                }
            }
            val fileTv: TextView =
                requireView().findViewById(R.id.file_tv)
            // The count is taken from the original names, so in the example above it reads 2 even
            // though only one row is listed.
            fileTv.text =
                "${originAttachedfFiles.size}${activity!!.resources.getString(R.string.attacheds)}"
        } else {
            val fileContainer: ConstraintLayout =
                requireView().findViewById(R.id.fileLayout)
            // With no original names, the whole attachment section is hidden.
            fileContainer.visibility = GONE
        }
    }


}
