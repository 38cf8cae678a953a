/*
 * Lets the user either record a progress report on a job or view a report already saved for it. It
 * can open in edit mode or in read-only mode. onCreate reads the intent extras into fields, then
 * initialAppBar and initialUi fill the form and wire up the listeners. In edit mode, the title,
 * content and completion-rate inputs are stored in fields, and checkSubmitable decides whether the
 * complete menu item is enabled. Submitting calls postData, which posts the report. If files are
 * queued, saveFile uploads them against the id the server returns, and finishUploadFile then
 * passes the chosen rate back to the caller.
 */
package com.evsavik.apple.evsavik_mis.senses.work

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import androidx.appcompat.app.ActionBar
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.FileType
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.NumberPickerFragment
import com.evsavik.apple.evsavik_mis.dialog.RecordWarmDialogFragment
import com.evsavik.apple.evsavik_mis.extension.CREATING_BY_PROJECT
import com.evsavik.apple.evsavik_mis.extension.COMPLETE_RATE
import com.evsavik.apple.evsavik_mis.extension.FILE_TRANSITION
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.JOB_DATA
import com.evsavik.apple.evsavik_mis.extension.JOB_RETURN_DATA
import com.evsavik.apple.evsavik_mis.extension.PROGRESS
import com.evsavik.apple.evsavik_mis.extension.READ_ONLY
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getReadableJobReturnDate
import com.evsavik.apple.evsavik_mis.extension.getReadableMonthDateString
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetail
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetailInfo
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobReturnData
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddFileActivity
import java.io.IOException
import java.util.Date
import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_work_progress.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Implements NumberPickerListener so the picker dialog can deliver the chosen completion rate
 * straight into this activity.
 */
class WorkProgressActivity : BasicActivity(), NumberPickerFragment.NumberPickerListener {
    /**
     * Stores the picked value as completeRate, which is the value later posted and returned, and
     * rechecks whether the report can be submitted. Because completeItem is lateinit, this relies
     * on onCreateOptionsMenu having run first.
     */
    override fun numberPicked(numberString: String) {
        completeRate = numberString
        val setProgressString = getString(R.string.complete_rate)
        set_progress_tv.text = "$setProgressString $numberString %"
        set_progress_tv.setTextColor(Color.WHITE)
        completeItem.isEnabled = checkSubmitable()
    }

    private val TAG = WorkProgressActivity::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient

    private lateinit var mJobData: JobData
    private lateinit var mJobReturnData: JobReturnData
    private lateinit var group_adapter: GroupAdapter<ViewHolder>

    /**
     * Holds the caller's current progress as a whole-number string, shown as the default in the
     * form and passed to the picker. It stays "0" when no PROGRESS extra is given.
     */
    private var progress = "0"
    private var isCreateByProject = false
    private var isReadOnly = false

    /**
     * In read-only mode, these two lists hold the display names and the stored names of the
     * attachments. They are paired by position in handleAttachFile.
     */
    private val originAttachedfFiles: MutableList<String> = mutableListOf()
    private val serverAttachedFiles: MutableList<String> = mutableListOf()

    /**
     * Holds the files queued for upload. It is replaced wholesale by each result from
     * AddFileActivity and sent back to it when the picker opens again.
     */
    private var uploadFiles: MutableList<FilePrepareUpload> = mutableListOf()

    private lateinit var completeItem: MenuItem

    /**
     * title, completeRate and dataContext start empty, so submission stays disabled until all
     * three have been filled.
     */
    private var title = ""
    private var completeRate = ""
    private var dataContext = ""

    companion object {
        /**
         * Opens the form in edit mode for a job. The caller's current progress is shown as the
         * default rate.
         */
        fun startForResult(activity: Activity, code: Int, jobData: JobData, progress: String) {
            Intent(activity, WorkProgressActivity::class.java).also { intent ->
                intent.putExtra(JOB_DATA, jobData)
                intent.putExtra(PROGRESS, progress)
                activity.startActivityForResult(intent, code)
            }
        }

        /**
         * Works like the first starter, but also sets CREATING_BY_PROJECT, which makes saveFile
         * tag uploads as project progress instead of job progress.
         */
        fun startForResult(isCreateByProject: Boolean, activity: Activity, code: Int, jobData: JobData, progress: String) {
            Intent(activity, WorkProgressActivity::class.java).also { intent ->
                intent.putExtra(JOB_DATA, jobData)
                intent.putExtra(PROGRESS, progress)
                intent.putExtra(CREATING_BY_PROJECT, isCreateByProject)
                activity.startActivityForResult(intent, code)
            }
        }

        /**
         * Opens an existing report. Only this starter supplies JOB_RETURN_DATA, and read-only mode
         * needs it, because initialUi and fillForm read mJobReturnData whenever isReadOnly is
         * true.
         */
        fun startForResult(activity: Activity, code: Int, jobReturnData: JobReturnData, jobData: JobData, isReadOnly: Boolean) {
            Intent(activity, WorkProgressActivity::class.java).also { intent ->
                intent.putExtra(JOB_RETURN_DATA, jobReturnData)
                intent.putExtra(JOB_DATA, jobData)
                intent.putExtra(READ_ONLY, isReadOnly)
                activity.startActivityForResult(intent, code)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_progress)
        group_adapter = GroupAdapter<ViewHolder>()

        intent?.also {
            it.getSerializableExtra(JOB_RETURN_DATA)?.let { extra ->
                mJobReturnData = extra as JobReturnData
            }
        }

        intent?.also {
            it.getSerializableExtra(JOB_DATA)?.let { extra ->
                mJobData = extra as JobData
            }
        }

        intent?.also {
            it.getStringExtra(PROGRESS)?.let {
                progress = it.toDouble().toInt().toString()
            }
        }

        intent?.also {
            isCreateByProject = it.getBooleanExtra(CREATING_BY_PROJECT, false)
        }

        intent?.also {
            // The flag is read once and then removed from the intent, so any later read of this
            // intent gets the default false.
            isReadOnly = it.getBooleanExtra(READ_ONLY, false)
            intent.removeExtra(READ_ONLY)
        }
        // The adapter is attached before initialUi, because both read-only rows and picked-file
        // rows are added to it.
        attached_progress_recyclerview.adapter = group_adapter
        initialAppBar()
        initialUi()
    }

    private fun initialUi() {
        fillForm()

        val setProgressString = getString(R.string.complete_rate)

        if (isReadOnly) {
            disableEditView()
            add_file_imagebutton.visibility = View.GONE
            title_et.setText(mJobReturnData.return_Subject)

            set_progress_tv.text = "$setProgressString ${mJobReturnData.return_Progress.toDouble().toInt()}%"
            set_progress_tv.setTextColor(Color.WHITE)
            progress_context_tv.setText(mJobReturnData.return_Context)

            file_progress_tv.setTextColor(Color.WHITE)
            handleAttachFile()

            // In read-only mode every row is an AddFileRowDetailInfo. Tapping one opens its server
            // URL with whatever app handles ACTION_VIEW.
            group_adapter.setOnItemClickListener { item, view ->
                val row = item as AddFileRowDetailInfo
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(row.url)
                startActivity(intent)
            }
        } else {
            workdetail_tv.isEnabled = false

            // Whitespace-only input disables the complete item instead of storing a value. The
            // trimmed text is what gets posted.
            title_et.afterTextChanged {
                if (it.trim().length > 0) {
                    title = it.trim()
                    completeItem.isEnabled = checkSubmitable()
                } else {
                    title = ""
                    completeItem.isEnabled = false
                }
            }

            progress_context_tv.afterTextChanged {
                if (it.trim().length > 0) {
                    dataContext = it.trim()
                    completeItem.isEnabled = checkSubmitable()
                } else {
                    dataContext = ""
                    completeItem.isEnabled = false
                }
            }

            set_progress_tv.text = "$setProgressString $progress %"

            // Passes the caller's progress under COMPLETE_RATE and any rate picked so far under
            // "Input". The chosen value comes back through numberPicked.
            set_progress_layout.setOnClickListener {
                val progress_picker = NumberPickerFragment()
                val args = Bundle()
                args.putString(COMPLETE_RATE, progress)
                args.putString("Input", completeRate)
                completeRate?.let { println(it) }
                progress_picker.arguments = args

                progress_picker.show(supportFragmentManager, "NumberPickerFragment")
            }

            file_add_task_layout.setOnClickListener {
                // Sends the current queue so the file picker opens with the files already chosen,
                // and the result returns under REQ_FILE.
                AddFileActivity.startForResult(this@WorkProgressActivity, REQ_FILE, uploadFiles)
            }
        }
    }

    /**
     * Request code that ties the AddFileActivity result back to onActivityResult.
     */
    private val REQ_FILE = 379

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK && requestCode == REQ_FILE -> {
                // Replaces the whole queue with the returned list and rebuilds the rows from it.
                // The count label is updated every time, even when the list is empty.
                uploadFiles = (data?.getSerializableExtra(FILE_TRANSITION) as ArrayList<FilePrepareUpload>).toMutableList()
                group_adapter.clear()
                if (uploadFiles.isNotEmpty()) {
                    uploadFiles.forEach {
                        // The suffix is the text after the last dot, for example
                        // "report.final.pdf" gives "pdf". A name with no dot yields the whole
                        // name.
                        val subfix = it.filename.split(".").last()
                        group_adapter.add(AddFileRowDetail(it.filename, subfix, it.file, it.url))
                    }
                }
                file_progress_tv.text = "${uploadFiles.size}${resources.getString(R.string.attacheds)}"
            }
        }
    }

    /**
     * Submission is allowed only when the title, the picked rate and the content are all
     * non-empty.
     */
    private fun checkSubmitable(): Boolean {
        return title.isNotEmpty() && completeRate.isNotEmpty() && dataContext.isNotEmpty()
    }

    private fun disableEditView() {
        title_et.isEnabled = false
        workdetail_tv.isEnabled = false
        progress_context_tv.isEnabled = false
        progress_context_tv.setTextColor(Color.WHITE)
    }


    /**
     * Shows today's date by default. In read-only mode it then overwrites that with the report's
     * creation date.
     */
    private fun fillForm() {
        val d = getReadableMonthDateString(Date())
        start_date.text = d

        workdetail_tv.setText(mJobData.item_Context)

        if (isReadOnly)
            start_date.text = getReadableJobReturnDate(mJobReturnData.createdDate)
    }

    private fun initialAppBar() {
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout) // load your layout
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setElevation(0F)
        }
        tvTitle.text = mJobData.item_Name
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        // Kept in a field so the text and picker callbacks can toggle it. It always starts
        // disabled and is hidden entirely in read-only mode.
        completeItem = menu.findItem(R.id.task_complete)
        completeItem.isEnabled = false
        if (isReadOnly)
            completeItem.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.task_complete -> {
                postData()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * In edit mode, leaving shows a warning dialog instead of closing, so unsaved input is not
     * dropped silently. Read-only mode closes directly.
     */
    override fun onBackPressed() {
        if (isReadOnly.not()) {
            RecordWarmDialogFragment().show(supportFragmentManager, "RecordWarmDialogFragment")
        } else {
            super.onBackPressed()
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Splits the comma-separated display names and stored names, then pairs them by index. The
     * display name gives the label and suffix, and the stored name is appended to fileURL to form
     * the link. Display names without a matching stored name get no row, while the count label
     * still uses the number of display names.
     */
    private fun handleAttachFile() {
        val fileNameOri = mJobReturnData.attFileName_Ori
        if (fileNameOri.isNotEmpty())
            originAttachedfFiles.addAll(fileNameOri.split(","))

        val fileName = mJobReturnData.attFileName
        if (fileName.isNotEmpty())
            serverAttachedFiles.addAll(fileName.split(","))

        if (originAttachedfFiles.isNotEmpty()) {
            originAttachedfFiles.forEachIndexed { index, s ->
                if (index < serverAttachedFiles.size) {
                    val subfix = s.split(".").last()
                    val filename = serverAttachedFiles[index]
                    val url = mJobReturnData.fileURL + filename
                    group_adapter.add(AddFileRowDetailInfo(s, subfix, url))
                }
            }
            file_progress_tv.text = "${originAttachedfFiles.size}${resources.getString(R.string.attacheds)}"
        }
    }

    //  Request Server API
    private fun postData() {
        // Apostrophes in the user text become typographic quotes before the query string is built.
        // The final replace then turns any apostrophe left in the whole URL into a double quote.
        title = title.replace("'", "“")
        dataContext = dataContext.replace("'", "“")
        val url = "$YAMANIAPI/api/Job/SaveProgress?JI_ID=${mJobData.JI_ID}&Subject=${Uri.encode(title)}&Context=${Uri.encode(dataContext)}&Progress=$completeRate".replace("'", "\"")
        val request = urlRequestBuilderForPost(url)
        // Blocks touches until endRotationProgress runs. That happens on failure through
        // terminateProgress and on success through finishUploadFile.
        startRotationProgress()

        client.newCall(request).enqueue(object : Callback {
            // OkHttp runs these callbacks off the main thread, which is why the UI is only touched
            // through runOnUiThread helpers.
            override fun onFailure(call: Call, e: IOException) {
                ServerApi.handleApiFailure(this@WorkProgressActivity, 500, e)
                terminateProgress()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.getResponseBodyString()
                if (!response.isSuccessful || responseBody == null || responseBody.length < 2) {
                    ServerApi.handleApiFailure(this@WorkProgressActivity, response.code, IOException())
                    terminateProgress()
                    return
                }
                // The server wraps the returned id in quotes
                val responseStr = responseBody.substring(1, responseBody.length - 1)

                if (uploadFiles.isNotEmpty()) {
                    saveFile(responseStr)
                } else {
                    finishUploadFile()
                }

            }
        })

    }

    private fun terminateProgress() {
        runOnUiThread {
            endRotationProgress()
        }
    }

    private fun saveFile(id: String) {
        // The upload category follows the CREATING_BY_PROJECT flag that the second starter sets.
        val type = if (isCreateByProject) FileType.ProjectProgress else FileType.JobProgress
        // An empty queue finishes immediately, so the recursion below always has an exit.
        if (uploadFiles.size == 0) {
            finishUploadFile()
            return
        }
        // The first queued name is captured before the request so the success check can report it.
        val fileName = uploadFiles[0].filename;
        ServerApi.uploadFile(type, id, uploadFiles)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    ServerApi.handleApiFailure(this@WorkProgressActivity, 500, e)
                    terminateProgress()
                }

                override fun onResponse(call: Call, response: Response) {
                    ServerApi.checkUploadFileSuccess(this@WorkProgressActivity, response.code, fileName)
                    uploadFiles.clear()
                    response.getResponseBodyString()
                    if (uploadFiles.size == 0) {
                        finishUploadFile()
                    } else {
                        // Calls itself again with the same id while uploadFiles is not empty, and
                        // finishes once it is empty.
                        saveFile(id)
                    }
                }
            })
    }

    private fun finishUploadFile() {
        runOnUiThread {
            endRotationProgress()
            // Returns the picked rate to the caller under PROGRESS with RESULT_OK, then closes.
            val intent = Intent().putExtra(PROGRESS, completeRate)
            this.setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun startRotationProgress() {
        rotateloading_save_progress.start()
        // FLAG_NOT_TOUCHABLE makes the window ignore touches so nothing can be edited or submitted
        // twice while a request is in flight.
        window.setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE)
    }

    private fun endRotationProgress() {
        rotateloading_save_progress.stop()
        window.clearFlags(FLAG_NOT_TOUCHABLE)
    }


}
