/*
 * Shows one job's details and lets the responsible employee start it, report progress or open
 * attachments. Each resume runs a chain of callbacks: fetchJobData, then downloadEmployeeImageUrl,
 * then fetchJobReturnData, then initialUi. Each step stores its result in activity fields
 * (mJobData, imageUrl, mJobReturnData, progress) before starting the next request. initialUi then
 * posts to the UI thread and fills the form, the feedback list, the menu items and the start
 * status from those fields. Menu actions and the report button open other screens through request
 * codes. Their OK results either update progress, which the next refetch redraws, or end this
 * screen with RESULT_OK.
 */
package com.evsavik.apple.evsavik_mis.senses.work

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.ActionBar
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.JobListEcho
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.DisplayCancelReason
import com.evsavik.apple.evsavik_mis.dialog.WorkDialogFragment
import com.evsavik.apple.evsavik_mis.enums.JobStartStatus
import com.evsavik.apple.evsavik_mis.extension.CANCEL_REASON
import com.evsavik.apple.evsavik_mis.extension.CREATING_BY_PROJECT
import com.evsavik.apple.evsavik_mis.extension.CREATING_MEETING_JOB
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.JobStatus
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.PROJECT_STATUS
import com.evsavik.apple.evsavik_mis.extension.dayBetween
import com.evsavik.apple.evsavik_mis.extension.dayBetweenFromNow
import com.evsavik.apple.evsavik_mis.extension.getReadableYearMonthDate
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.jobRunString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.JobReturnDataItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobReturnData
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddFileActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddWorkActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity.Companion.currentEmployeeProfile
import kotlinx.android.synthetic.main.activity_work_detail_main.*
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Each screen refresh is driven by onResume, so returning from any child screen reloads the job
 * from the server.
 */
class WorkDetailMainActivity: BasicActivity() {
    private val TAG = WorkDetailMainActivity::class.java.simpleName
    private lateinit var feedbackAdapter: GroupAdapter<ViewHolder>
    /**
     * One shared HTTP client makes the employee-photo, start-status and feedback requests; the job
     * itself is loaded through HttpApiGun.
     */
    private val client = ServerApi.getEvsavikHttpClient()
    /**
     * Job id from the launching intent; it appears in every request URL this screen builds.
     */
    private var jiId = ""
    /**
     * Keeps the last photo path that was read; a failed request leaves the previous value in
     * place.
     */
    private var imageUrl = ""
    private var progress :String = "0"
    /**
     * Status passed in by the caller; it is read only by the Finish branch of adjustMenuItem.
     */
    private var projStatus:String = ""
    private var mJobData: JobData? = null
    /**
     * Feedback records, replaced as a whole on the UI thread after each successful parse.
     */
    private var mJobReturnData: MutableList<JobReturnData> = arrayListOf()
    /**
     * Original file names, paired by index with serverAttachedFiles in handleAttachFile.
     */
    private var originAttachedFiles: MutableList<String> = arrayListOf<String>()
    private var serverAttachedFiles = arrayListOf<String>()
    /**
     * Request codes for the screens launched here; onActivityResult branches on the same values.
     */
    private val REQ_ADD_FILE = 432
    private val REQ_PROGRESS = 433
    private val REQ_INTERRUPT = 411
    private val REQ_REJECT = 435
    private val REQ_EDIT_JOB = 436
    /**
     * Rebuilt from the job's comma-separated file fields on every fillUpForm call.
     */
    private var uploadFiles = mutableListOf<FilePrepareUpload>()
    private var isMeetingJob = false
    private var isProjectJob = false

    // for start job
    private var startDate = ""
    /**
     * Derived in updateStartStatus by comparing the planned and real start dates.
     */
    private var startStatus: JobStartStatus = JobStartStatus.NotStarted
    private var interruptReason = ""
    /**
     * isStartRun and startDate are only set by the start button, just before submitJobStart puts
     * them into its URL.
     */
    private var isStartRun = false

    // optionMenu
    private var workEditMenuItem: MenuItem? = null
    /**
     * Cached in onCreateOptionsMenu; these stay null until the menu exists, which is why every use
     * goes through ?.
     */
    private var pendingMenuItem: MenuItem? = null
    private var setUncompleteMenuItem: MenuItem? = null

    /**
     * The status strings are compared for equality against the job's proj_Status to choose labels,
     * icons and menu items.
     */
    enum class  ProjectStatus(val status: String){
        Wait("Wait"),
        Confirm("Confirm"),
        Running("Running"),
        Finish("Finish"),
        Interrupt("Interrupt"),
        Reject("Reject"),
        Temp("Temp")
    }

    /**
     * Wires up the views and listeners only; no data is loaded here because onResume always
     * follows and starts the fetch chain.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_detail_main)
        // Hidden until updateStartStatus shows it for a Confirm job owned by the current user.
        start_btn.visibility = View.GONE

        val slidrConfig = SlidrConfig.Builder()
            .listener(object : SlidrListener {
                override fun onSlideStateChanged(state: Int) {}

                override fun onSlideChange(percent: Float) {}

                override fun onSlideOpened() {}

                // Closing the slide goes through onBackPressed, so a swipe-away also reports
                // RESULT_OK to the caller.
                override fun onSlideClosed(): Boolean {
                    onBackPressed()
                    return false
                }
            }).build()

        Slidr.attach(this, slidrConfig)


        initialAppBar()
        feedbackAdapter = GroupAdapter<ViewHolder>()
        feedback_recycleview.adapter = feedbackAdapter

        // Reads the job id, progress and status the caller sent, plus flags that change the menu
        // and the report screen.
        intent?.let { it ->
            jiId = it.getStringExtra(JI_ID)
            progress = it.getStringExtra(PROGRESS)
            projStatus = it.getStringExtra(PROJECT_STATUS)
            isMeetingJob = it.getBooleanExtra(CREATING_MEETING_JOB, false)
            isProjectJob = it.getBooleanExtra(CREATING_BY_PROJECT, false)
        }


        start_btn.isAllCaps = false
        start_btn.setOnClickListener{
            // isStartRun and startDate must be set before the call, because submitJobStart reads
            // them when it builds its query string.
            isStartRun = true
            startDate = jobRunString
            submitJobStart()
        }

        add_report_task.setOnClickListener {
            // Does nothing until the first fetch has stored the job.
            mJobData?.let { jobData ->
                if (isProjectJob) {
                    // Project jobs use the overload with a leading true; other jobs use the plain
                    // one.
                    WorkProgressActivity.startForResult(true,this, REQ_PROGRESS, jobData, progress)
                } else {
                    WorkProgressActivity.startForResult(this, REQ_PROGRESS, jobData, progress)
                }
            }
        }

        feedbackAdapter.setOnItemClickListener { item, view ->
            item as JobReturnDataItem
            // Opens the progress screen for the tapped feedback record, together with the loaded
            // job.
            WorkProgressActivity.startForResult(this, REQ_PROGRESS, item.item, mJobData!!,true)

        }

        file_layout.setOnClickListener {
            // Passes a copy of uploadFiles, so the file screen gets its own list rather than this
            // field.
            AddFileActivity.startForResult(this, REQ_ADD_FILE, ArrayList<FilePrepareUpload>(uploadFiles), true)
        }

    }

    /**
     * Results that are not OK are ignored. This runs before onResume, so the refetch that follows
     * redraws the screen. A progress value returned here is visible only while the job has no
     * feedback records, because updateReturnData replaces progress with the first record's value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when(requestCode) {
            REQ_PROGRESS -> {
                data?.getStringExtra(PROGRESS)?.let {
                    this.progress = it
                }
            }
            REQ_INTERRUPT -> {
                // Interrupting or editing the job closes this screen and reports OK to whoever
                // opened it.
                setResult(Activity.RESULT_OK)
                finish()
            }
            REQ_EDIT_JOB -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            REQ_REJECT -> {
                data?.getStringExtra(PROGRESS)?.let {
                    this.progress = it
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first start and on every return to the foreground, so the whole chain and
        // the UI are rebuilt each time.
        fetchJobData()
    }

    private fun fetchJobData() {
        HttpApiGun.downloadJobData(jiId, object :JobListEcho() {
            override fun onSuccess(data: Array<JobData>) {
                // Only the first job in the returned array is used.
                mJobData = data[0]
                mJobData?.apply {
                    // The server marks line breaks with "||Enter||"; this turns them back into
                    // newlines before the text is shown.
                    item_Context = item_Context.replace("||Enter||","\n")
                    interrupt_Reason = interrupt_Reason.replace("||Enter||","\n")
                }
                // The next request runs only after the job is stored, because its URL is built
                // from the job's response fields.
                downloadEmployeeImageUrl()
            }

            override fun onError(call: Call, error: Any) {
                // The dialog appears only when nothing has been loaded yet; a failed refresh keeps
                // the old data on screen without any notice.
                if (mJobData == null) {
                    println("")
                    val filter = WorkDialogFragment()
                    filter.show(supportFragmentManager, "WorkDialogFragment")
                }
            }

        })
    }

    private fun downloadEmployeeImageUrl() {
        // Builds the employee key from company, name and account joined by hyphens; a null job
        // would put "null" into each part.
        val url = "${YAMANIAPI}/api/Employee/GetEmployeeHRNO?Employee=${mJobData?.response_Company}-${mJobData?.response_Name}-${mJobData?.response_Account}"
        val request = urlGetRequestBuilder(url)
        client.newCall(request).enqueue(object :Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // A failed photo lookup still continues the chain, so the feedback list and the UI
                // load without a photo.
                fetchJobReturnData()
            }

            override fun onResponse(call: Call, response: Response) {
                val res = getResponseBodyString(response) ?: ""
                // Removes the first and last characters of the body. For example, a body of
                // "\"p/1.jpg\"" becomes p/1.jpg, and a body shorter than 2 characters gives an
                // empty path.
                imageUrl = if (res.length >= 2) res.substring(1,res.lastIndex) else ""
                fetchJobReturnData()
            }
        })

    }

    private fun submitJobStart() {
        // POSTs the start flag, start date and interrupt reason as query parameters for this job.
        val url = "$YAMANIAPI/api/Job/SaveStatus_RunJob?JI_ID=$jiId&IsStartRun=$isStartRun&StartDate=$startDate&InterruptReason=$interruptReason"
        val request = urlRequestBuilderForPost(url)
        client.newCall(request).enqueue(object :Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                getResponseBodyString(response)
                // A response, whatever its content, starts the full refetch so the new status
                // redraws the screen; a network failure is only logged.
                fetchJobData()
            }

        })
    }

    private fun fetchJobReturnData() {
        // JR_ID=0 and returnJSON=true are sent with every request; the response is expected to be
        // an array of feedback records.
        val url = "${YAMANIAPI}/api/Job/GetReturnData?JI_ID=$jiId&JR_ID=0&returnJSON=true"
        val request = urlGetRequestBuilder(url)
        client.newCall(request).enqueue(object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                initialUi()
            }

            override fun onResponse(call: Call, response: Response) {
                var body = getResponseBodyString(response)!!
                val gson = GsonBuilder().create()

                // Only a body that starts with '[' is parsed; anything else keeps the previous
                // records and goes straight to initialUi.
                if (body.startsWith('[')) {
                    // subjects quoted with single quotes get their inner quotes turned into double quotes
                    val data = body.split(",{")
                    body = data.joinToString(",{") {
                        // Takes the text after 'Return_Subject': up to the next comma and drops
                        // its first and last characters. For example, 'Return_Subject':'it's
                        // done', gives it's done.
                        val subject = it.split("'Return_Subject':")[1].split(",")[0].let {
                            it.substring(1, it.lastIndex)
                        }
                        // A subject that still holds a single quote after its outer quotes are
                        // removed has every inner single quote swapped for a double quote, and the
                        // swap is applied only to that record's subject before Gson reads it.
                        if (subject.split("'").size >1) {
                            val after = subject.replace("'","\"")
                            // Start offset of the subject's first character: the key's position,
                            // plus the key's length, plus 1 to skip the opening quote.
                            val subjectStart = it.indexOf("'Return_Subject':") + "'Return_Subject':".length + 1
                            it.replaceRange(subjectStart, subjectStart + subject.length, after).toString()
                        } else {
                            it
                        }
                    }
                    try {
                        val data =
                            gson.fromJson(body, Array<JobReturnData>::class.java).toList()
                        // The list is changed on the UI thread. This runnable is posted before
                        // initialUi posts its own, so the records are in place when the list is
                        // drawn.
                        runOnUiThread {
                            mJobReturnData.clear()
                            mJobReturnData.addAll(data)
                        }
                        Log.d(TAG,data.toString())
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }



                }
                initialUi()
            }
        })
    }

    /**
     * Runs on the UI thread. The order of the calls matters: fillUpForm shows the current progress
     * first, and updateReturnData then overrides it with the newest feedback value.
     */
    private fun initialUi() {
        runOnUiThread (object: Runnable{
            override fun run() {
                Log.d(TAG,mJobData.toString())
                //filling up information into form
                fillUpForm(imageUrl)
                updateReturnData()
                adjustMenuItem()
                // Asks the system to prepare the menu again, so adjustMenuItem's choices reach the
                // action bar.
                invalidateOptionsMenu()
                updateStartStatus()
            }
        })
    }

    /**
     * Fills the detail views from mJobData and the given photo path. It also sets the report
     * button and the finish banner by status; a status outside the enum leaves the button as the
     * account check set it.
     */
    private fun fillUpForm(url: String) {
        subject.text = mJobData?.item_Name
        name_tv.text = mJobData?.response_Name

        cancel_reason_button.isAllCaps = false
        // The listener reads interrupt_Reason when tapped, so it always shows the reason from the
        // latest fetch.
        cancel_reason_button.setOnClickListener {
            val reason = DisplayCancelReason()
            var bundle = Bundle()
            bundle.putString(CANCEL_REASON, mJobData?.interrupt_Reason)
            reason.arguments = bundle
            reason.show(supportFragmentManager, "DisplayCancelReason")
        }

        // Swaps one fixed host prefix in the photo path for another before loading the image.
        val photoUrl = url.replace("http://203.0.113.27:8024","https://portal.example")

        // The photo is loaded only while the context can still be used by Glide; a failed load
        // shows the default profile picture.
        if (this@WorkDetailMainActivity.isValidContextForGlide()) {
            Glide.with(this)
                .load(photoUrl)
                .error(R.drawable.chat_profilepic_one)
                .into(profile_photo)
        }

        val sDay = getReadableYearMonthDate(mJobData!!.dateS_Prelim)
        val eDay = getReadableYearMonthDate(mJobData!!.dateE_Prelim)

        date_tv.text = "$sDay - $eDay"

        workdetail_tv.text = mJobData?.item_Context

        handleAttachFile(mJobData!!)
        // Shows the no-attachment text when the job's server file list is empty and no files were
        // paired. Otherwise it shows the count, for example "2" followed by the attacheds text.
        if (mJobData!!.attFileName.length ==0 && uploadFiles.isEmpty()) {
            file_tv.text = resources.getString(R.string.no_attached)
        } else {
            file_tv.text = uploadFiles.size.toString() + resources.getString(R.string.attacheds)
        }

        // A progress value that is not numeric is only logged; the bar and the label keep what
        // they showed before.
        try {
            startAnimation(progress.toDouble().toInt())
            progress_text.text = progress.toDouble().toInt().toString() + "%"
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        //Add report button visibility
        if (currentEmployeeProfile!!.user_Account == mJobData?.response_Account) {
            add_report_task.visibility = View.VISIBLE
        } else {
            add_report_task.visibility = View.GONE
        }


        // The finish banner is hidden by default and shown only for Interrupt, Finish and Reject,
        // each with its own label and date.
        finish_layout.visibility = View.GONE
        if(mJobData?.proj_Status == ProjectStatus.Running.status) {
            if (currentEmployeeProfile!!.user_Account == mJobData?.response_Account) {
                add_report_task.visibility = View.VISIBLE
            } else {
                add_report_task.visibility = View.GONE
            }
        }else if(mJobData?.proj_Status == ProjectStatus.Interrupt.status) {
            finish_layout.visibility = View.VISIBLE

            // Interrupted jobs show the modification date; finished jobs show dateE_Real.
            finish_tv.text = resources.getString (R.string.interupt_task) + ' ' + getReadableYearMonthDate(mJobData!!.modifiedDate)
            add_report_task.visibility = View.GONE
        }else if(mJobData?.proj_Status == ProjectStatus.Finish.status) {
            finish_layout.visibility = View.VISIBLE

            finish_tv.text = resources.getString (R.string.finish_task) + ' ' + getReadableYearMonthDate(mJobData!!.dateE_Real)
            add_report_task.visibility = View.GONE
        }else if(mJobData?.proj_Status == ProjectStatus.Confirm.status) {
            add_report_task.visibility = View.GONE
        }else if(mJobData?.proj_Status == ProjectStatus.Reject.status) {
            finish_layout.visibility = View.VISIBLE

            finish_tv.text = resources.getString (R.string.interupt_task_1) + ' ' + getReadableYearMonthDate(mJobData!!.modifiedDate)
            add_report_task.visibility = View.GONE
        }else if(mJobData?.proj_Status == ProjectStatus.Wait.status) {
            add_report_task.visibility = View.GONE
        }else if(mJobData?.proj_Status == ProjectStatus.Temp.status) {
            add_report_task.visibility = View.GONE
        }
    }

    /**
     * Pairs original names with server names by position and adds one upload entry per pair. For
     * example, originals "a.pdf,b.jpg" and server names "x1" give one entry: a.pdf with the URL
     * fileURL + "x1".
     */
    private fun handleAttachFile(mJobData: JobData) {
        originAttachedFiles.clear()
        serverAttachedFiles.clear()
        uploadFiles.clear()

        // The length checks stop an empty field from becoming a single empty name, because
        // splitting "" gives [""].
        if (mJobData.attFileName_Ori.length > 0) {
            val temp = mJobData.attFileName_Ori.split(",")
            originAttachedFiles.addAll(temp)
        }
        if (mJobData.attFileName.length > 0) {
            val temp = mJobData.attFileName.split(",")
            serverAttachedFiles.addAll(temp)
        }

        if (originAttachedFiles.isNotEmpty()) {
            originAttachedFiles.forEachIndexed { index, s ->
                if (index < serverAttachedFiles.size) {
                    val extension = s.split(".").last()
                    val url = serverAttachedFiles[index]
                    val cUrl = mJobData.fileURL + url
                    uploadFiles.add(FilePrepareUpload(null, s, cUrl))
                }
            }
        }

    }

    /**
     * Sets the status icon, the status texts and the start button from proj_Status and the dates.
     * Then it fills in the start description, which compares the planned start with the real
     * start.
     */
    private fun updateStartStatus() {
        val tLate = resources.getString(R.string.late_by)
        val tDay1 = resources.getString(R.string.day_1)
        val tOnTime = resources.getString(R.string.on_time)
        val tEarlyBy = resources.getString(R.string.early_by)
        val existFor = resources.getString(R.string.exist_for)
        val existDay = resources.getString(R.string.exist_day)
        val delay = resources.getString(R.string.delay)
        val delayStart = resources.getString(R.string.delay_start)
        val daysNoStart = resources.getString(R.string.days_no_start)
        val notStart = resources.getString(R.string.not_start)
        val tStartFrom = resources.getString(R.string.start_from)
        val jobData = mJobData!!
        // A negative value selects the delayed-start labels, which show its absolute size as a day
        // count.
        val dayLeft = dayBetweenFromNow(jobData.dateS_Prelim)
        // Uses the JobStatus values, not ProjectStatus, to hide the cancel-reason button or change
        // its text.
        if (jobData.proj_Status == JobStatus.FINISH.value) {
            cancel_reason_button.visibility = View.GONE
        } else if (jobData.proj_Status == JobStatus.REJECT.value){
            cancel_reason_button.text =resources.getString(R.string.cancel_reason_1)
        }
        if (jobData.proj_Status == ProjectStatus.Confirm.status) {
            status_iv.background =
                resources.getDrawable(R.drawable.work_icon_projects_status_nostart)
            start_btn.visibility = View.VISIBLE
            // For example, dayLeft = -3 shows the delayed-start text and " 3 " followed by the
            // not-started-days text, both in the red text color.
            if (dayLeft < 0) {
                status2_tv.visibility = View.VISIBLE
                status3_tv.visibility = View.VISIBLE
                status2_tv.text = delayStart
                status2_tv.setTextColor(Color.parseColor("#F86C69"))
                status3_tv.text = " ${Math.abs(dayLeft)} $daysNoStart"
                status3_tv.setTextColor(Color.parseColor("#F86C69"))
            } else {
                status2_tv.visibility = View.VISIBLE
                status2_tv.text = notStart
            }
        } else if (jobData.proj_Status == ProjectStatus.Running.status) {
            status_iv.background =
                resources.getDrawable(R.drawable.work_icon_projects_status_ing)
            start_btn.visibility = View.GONE

            status2_tv.visibility = View.VISIBLE
            status3_tv.visibility = View.VISIBLE
            status2_tv.text = resources.getString(R.string.work_in_progress)
            val dayLeft1 = dayBetweenFromNow(jobData.dateE_Prelim)
            // Counts toward the planned end, and counts the current day as well: a value of 0
            // shows "1", while -2 shows the delay text with 2.
            if (dayLeft1 >= 0) {
                status3_tv.text = " ${existFor} ${dayLeft1 + 1} ${existDay}"
            } else {
                status3_tv.text = "${delay} ${Math.abs(dayLeft1)} $existDay"
            }
            start_description_tv.visibility = View.VISIBLE
        } else if (jobData.proj_Status == ProjectStatus.Finish.status) {
            status_iv.background =
                resources.getDrawable(R.drawable.work_icon_projects_status_finish)
            start_btn.visibility = View.GONE

            status2_tv.text = resources.getString(R.string.work_completed)

            status2_tv.visibility = View.VISIBLE
            status3_tv.visibility = View.GONE
            start_description_tv.visibility = View.VISIBLE
        }else if (jobData.proj_Status == ProjectStatus.Interrupt.status) {
            status_iv.background =
                resources.getDrawable(R.drawable.work_icon_projects_status_finish)
            start_btn.visibility = View.GONE
            status2_tv.text = resources.getString(R.string.work_pending)
            status2_tv.visibility = View.VISIBLE
            status3_tv.visibility = View.GONE
            start_description_tv.visibility = View.VISIBLE
        }else if (jobData.proj_Status == ProjectStatus.Reject.status) {
            status_iv.background =
                resources.getDrawable(R.drawable.work_icon_projects_status_finish)
            start_btn.visibility = View.GONE
            if (dayLeft < 0) {
                status2_tv.visibility = View.VISIBLE
                status3_tv.visibility = View.VISIBLE
                status2_tv.text = delayStart
                status2_tv.setTextColor(Color.parseColor("#F86C69"))
                status3_tv.text = " ${Math.abs(dayLeft)} $daysNoStart"
                status3_tv.setTextColor(Color.parseColor("#F86C69"))
            }
        }else if (jobData.proj_Status == ProjectStatus.Wait.status) {
            status_iv.background =
                resources.getDrawable(R.drawable.work_icon_projects_status_nostart)
            start_btn.visibility = View.GONE
            if (dayLeft < 0) {
                status2_tv.visibility = View.VISIBLE
                status3_tv.visibility = View.VISIBLE
                status2_tv.text = delayStart
                status2_tv.setTextColor(Color.parseColor("#F86C69"))
                status3_tv.text = " ${Math.abs(dayLeft)} $daysNoStart"
                status3_tv.setTextColor(Color.parseColor("#F86C69"))
            } else {
                status2_tv.visibility = View.VISIBLE
                status2_tv.text = notStart
            }
        }
        // Whatever the status, only the responsible account can see the start button.
        if (currentEmployeeProfile!!.user_Account != jobData.response_Account) {
            start_btn.visibility = View.GONE
        }
        val d1 = jobData.dateS_Prelim
        val d2 = jobData.dateS_Real
        // The number of days from the planned start to the real start decides the label: -2 gives
        // Early with "2", 0 gives OnTime and 3 gives Late with "3".
        val daysBetween = dayBetween(d1,d2).toInt()
        when {
            daysBetween < 0 -> {
                startStatus = JobStartStatus.Early
            }
            daysBetween == 0 -> {
                startStatus = JobStartStatus.OnTime
            }
            daysBetween > 0 -> {
                startStatus = JobStartStatus.Late
            }
        }
        val d3 = getReadableYearMonthDate(jobData.dateS_Real)
        when(startStatus) {
            JobStartStatus.Early -> {
                start_description_tv.text = "$tStartFrom $d3 ${tEarlyBy} ${Math.abs(daysBetween)} ${tDay1}"
            }
            JobStartStatus.OnTime -> {
                start_description_tv.text = "$tStartFrom $d3 ${tOnTime}"
            }
            JobStartStatus.Late -> {
                start_description_tv.text = "$tStartFrom $d3 ${tLate} ${Math.abs(daysBetween)} ${tDay1}"
            }
            else -> {}
        }
        // Overrides the VISIBLE set above for interrupted jobs; INVISIBLE keeps the view's space
        // in the layout.
        if (jobData.proj_Status.contains("Interrupt")) {
            start_description_tv.visibility = View.INVISIBLE
        }
    }

    /**
     * Rebuilds the feedback list from mJobReturnData. The count label and progress change only
     * when there is at least one record, so an empty list leaves the old count and the form's
     * progress.
     */
    private fun updateReturnData() {
        feedbackAdapter.clear()
        if (mJobReturnData.isNotEmpty()) {

            feedback_number.text = mJobReturnData.size.toString()
            mJobReturnData.forEach {
                feedbackAdapter.add(JobReturnDataItem(it))
            }

            // The first record supplies the progress shown on the bar, which replaces the value
            // from the intent or an activity result.
            mJobReturnData.first()!!.apply {
                progress = return_Progress
                try {
                    startAnimation(progress.toDouble().toInt())
                    progress_text.text = progress.toDouble().toInt().toString() + "%"
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun initialAppBar() {
        // Shows only the custom title layout, with an up button and no shadow under the bar.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0F
    }

    /**
     * Keeps references to the three action items so adjustMenuItem can change them later.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.work_menu, menu)
        workEditMenuItem = menu.findItem(R.id.work_edit)
        pendingMenuItem = menu.findItem(R.id.pendding)
        setUncompleteMenuItem = menu.findItem(R.id.set_uncomplete)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Item visibility is worked out again every time the menu is prepared, so it follows the
        // latest job status.
        adjustMenuItem()
        invalidateOptionsMenu()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The edit, pause and reject items start screens whose results are handled in
     * onActivityResult; only home returns true directly.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        when(id) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.work_edit -> {
                AddWorkActivity.startForResult(this,REQ_EDIT_JOB, mJobData!!)
            }
            R.id.pendding -> {
                CancelWorkActivity.startForResult(this, REQ_INTERRUPT, mJobData)
            }
            R.id.set_uncomplete -> {
                RejectWorkActivity.startForResult(this, REQ_REJECT, mJobData)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every exit through back, slide or up reports RESULT_OK.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)

        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Decides which of the three menu items are shown. For example, a creator viewing a Reject job
     * falls into the first branch, gets edit and pause back, and does not see "set uncomplete".
     */
    private fun adjustMenuItem() {
        // Before any job has loaded, the user counts as creator, so all three items start visible
        // and no status branch matches.
        val isCreator = mJobData == null || mJobData!!.createdBy == currentEmployeeProfile!!.user_Account

        if (!isCreator || isMeetingJob ||
            mJobData?.proj_Status == ProjectStatus.Reject.status ||
            mJobData?.proj_Status == ProjectStatus.Interrupt.status) {
            workEditMenuItem?.setVisible(false)
            pendingMenuItem?.setVisible(false)
            if (mJobData?.createdBy == currentEmployeeProfile!!.user_Account &&
                (mJobData?.proj_Status == ProjectStatus.Reject.status || mJobData?.proj_Status  == ProjectStatus.Interrupt.status)) {
                workEditMenuItem?.setVisible(true)
                pendingMenuItem?.setVisible(true)
            }
            setUncompleteMenuItem?.setVisible(false)
        } else {
            workEditMenuItem?.setVisible(true)
            pendingMenuItem?.setVisible(true)
            setUncompleteMenuItem?.setVisible(true)
            if (mJobData?.proj_Status == ProjectStatus.Confirm.status) {
                workEditMenuItem?.setEnabled(true)
                pendingMenuItem?.setEnabled(true)
                workEditMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                pendingMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                setUncompleteMenuItem?.setVisible(false)
            } else if (mJobData?.proj_Status == ProjectStatus.Running.status) {
                workEditMenuItem?.setVisible(false)
                pendingMenuItem?.setVisible(true)
                pendingMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                setUncompleteMenuItem?.setVisible(false)
            } else if (mJobData?.proj_Status == ProjectStatus.Finish.status) {
                workEditMenuItem?.setVisible(false)
                pendingMenuItem?.setVisible(false)
                setUncompleteMenuItem?.setVisible(false)
                // "Set uncomplete" appears for a finished job only when the caller's status is
                // neither Finish nor Interrupt and the current user is the job's PM account.
                if (projStatus != "Finish" && projStatus != "Interrupt") {
                    if (mJobData?.PM_Account == currentEmployeeProfile!!.user_Account) {
                        setUncompleteMenuItem?.setVisible(true)
                    }
                }
            } else if(mJobData?.proj_Status == ProjectStatus.Interrupt.status) {
                workEditMenuItem?.setVisible(false)
                pendingMenuItem?.setVisible(false)
                setUncompleteMenuItem?.setVisible(false)
            }else if(mJobData?.proj_Status == ProjectStatus.Temp.status) {
                workEditMenuItem?.setVisible(true)
                pendingMenuItem?.setVisible(true)
                setUncompleteMenuItem?.setVisible(false)
            }else if(mJobData?.proj_Status == ProjectStatus.Wait.status) {
                workEditMenuItem?.setVisible(true)
                pendingMenuItem?.setVisible(true)
                setUncompleteMenuItem?.setVisible(false)
            }
        }
    }

    /**
     * The bar runs from 0 to 10000, so the percentage is scaled by 100: 45 becomes 4500. Every
     * call replays the fill from 0 over 500 ms at a constant rate.
     */
    private fun startAnimation(value: Int) {
        progressBar.max = 10000
        val animation = ObjectAnimator.ofInt(progressBar,"progress",0,value*100)
        animation.duration = 500
        animation.interpolator = LinearInterpolator()
        animation.start()
    }
}
