/*
 * Lists the work items assigned in one meeting and lets the user open them or add a new one. The
 * groupAdapter is created once in onCreate, attached to the RecyclerView in onViewCreated, and
 * refilled on every onResume. fetchMeetingJob requests the job list for the meeting's MRB_ID on an
 * OkHttp background thread, then initialUi switches to the UI thread to rebuild the rows. Tapping
 * the add row or a job row starts another screen for a result; returning from that screen resumes
 * the fragment, which fetches the list again.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.MEETING_DATA
import com.evsavik.apple.evsavik_mis.extension.CREATING_MEETING_JOB
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.AddWorkItem
import com.evsavik.apple.evsavik_mis.model.MeetingJobDataItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingJobData
import com.evsavik.apple.evsavik_mis.senses.event.AddWorkActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.work.WorkDetailMainActivity

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class MeetingWorkAssignFragment() : Fragment() {
    // The meeting travels in the arguments, so the system can build the fragment again after a
    // rotation or a restored process.
    constructor(meetingData: MeetingData) : this() { arguments = Bundle().apply { putSerializable(MEETING_DATA, meetingData) } }
    val meetingData: MeetingData get() = arguments!!.getSerializable(MEETING_DATA) as MeetingData
    private val TAG = MeetingWorkAssignFragment::class.java.simpleName
    private val client: OkHttpClient = ServerApi.evsavikHttpClient
    /**
     * Created in onCreate rather than onCreateView, so the same adapter is reattached if the view
     * is rebuilt while the fragment lives.
     */
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    private val REQ_WORK = 777
    private val REQ_TASK = 778

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupAdapter =
            GroupAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_meeting_work_assign, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.meeting_assign_task_recycler_view)
            .adapter = groupAdapter


        // The add row starts AddWorkActivity through the host activity with REQ_WORK and the
        // meeting's MRB_ID. A job row opens WorkDetailMainActivity from this fragment with
        // REQ_TASK, its JI_ID, its progress and an empty project status.
        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is AddWorkItem) {
                AddWorkActivity.startForResult(activity!!, REQ_WORK, meetingData.MRB_ID, true)
            } else if (item is MeetingJobDataItem) {
                val intent = Intent(activity!!, WorkDetailMainActivity::class.java)

                intent.putExtra(CREATING_MEETING_JOB, true)
                intent.putExtra(JI_ID, item.item.JI_ID)
                intent.putExtra(PROGRESS, item.item.job_Progress)
                intent.putExtra(PROJECT_STATUS, "")

                startActivityForResult(intent, REQ_TASK)

            }
        }

    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "assign job is on resumed")
        // Fetching here instead of in onViewCreated refreshes the list each time the fragment
        // returns to the foreground, including after a started screen closes.
        fetchMeetingJob()
    }

    private fun fetchMeetingJob() {

        val request =
            urlGetRequestBuilder(YAMANIAPI + "/api/Meeting/GetJobList?MRB_ID=${meetingData.MRB_ID}&returnJSON=true")
        // The callbacks run on an OkHttp worker thread, so no view is touched here; initialUi
        // posts the work to the UI thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Throws inside the callback if the body helper returns null.
                val bodyStr = response.getResponseBodyString()!!
                val gson = GsonBuilder().create()


                // Only a body starting with '[' is parsed as a job array; any other body is
                // treated as no jobs, including an empty body.
                if (bodyStr.startsWith('[')) {
                    //has job
                    val list = gson.fromJson(
                        bodyStr,
                        Array<MeetingJobData>::class.java
                    ).toList()

                    Log.d(TAG, list.toString())
                    initialUi(list)
                } else {
                    //no job
                    initialUi(listOf())
                }

            }

            // A failed request only logs, and the rows from the last successful fetch stay as they
            // are.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_WORK) {

            } else if (requestCode == REQ_TASK) {
            }

        }
    }

    private fun initialUi(meetingJobData: List<MeetingJobData>) {

        // If the fragment is detached, activity or context is null and the rebuild is skipped. The
        // adapter is cleared first, so repeated fetches replace the rows instead of appending to
        // them.
        activity?.runOnUiThread {
            val ctx = context ?: return@runOnUiThread
            groupAdapter.clear()

            if (isMeetingRecordEditable(meetingData.recordLastModifyDate)) {
                groupAdapter.add(AddWorkItem())
            }

            if (meetingJobData.isNotEmpty()) {
                meetingJobData.forEach {

                    groupAdapter.add(MeetingJobDataItem(it, ctx))
                }
            }
        }


    }


    /**
     * Editable only when the record's last-modify date, parsed as yyyy/MM/dd to midnight, is less
     * than one whole day behind now and the signed-in employee owns the booking. Example: with now
     * 23 hours after the parsed midnight, toDays gives 0, so the result is true; 25 hours later it
     * gives 1, so the result is false. A date in the future gives a negative count and also
     * passes.
     */
    private fun isMeetingRecordEditable(lastEditDateString: String): Boolean {

        try {
            val formatter = SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN)
            val lastEditDate = formatter.parse(meetingData.recordLastModifyDate)


            val diff: Long =
                TimeUnit.MILLISECONDS.toDays(Date().time - lastEditDate!!.time)

            if (diff <= 0 && (MainActivity.currentEmployeeProfile!!.user_Account == meetingData.bookingOwner_Account)) {
                //less than a full day since the last edit && member is booking owner
                return true
            }
        } catch (e: Exception) {
            // Any failure, such as a parse error or a null employee profile, ends here and falls
            // through to false, which leaves out the add row.
            e.printStackTrace()
        }

        return false
    }
}
