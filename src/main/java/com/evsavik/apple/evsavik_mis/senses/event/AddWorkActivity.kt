/*
 * Creates a new work item or edits an existing one, posts it to the server, then uploads any newly
 * attached files. onCreate reads the launch extras to pick a mode: edit an existing JobData, a
 * project job, or a meeting job. initializeWork then fills the fields and wires the listeners.
 * Text watchers, the date dialog callback and the member picker result all write shared fields and
 * re-enable the complete menu item through checkSubmitable. Pressing complete runs saveJob or
 * saveMeetingJob, whose OkHttp callback passes the returned id to afterSaveJob, then saveFile, and
 * finally finishUploadFile.
 */
package com.evsavik.apple.evsavik_mis.senses.event

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.victor.loading.rotate.RotateLoading
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.FileType
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.DatePickerForTaskDialogFragment
import com.evsavik.apple.evsavik_mis.dialog.RecordWarmDialogFragment
import com.evsavik.apple.evsavik_mis.extension.CREATING_MEETING_JOB
import com.evsavik.apple.evsavik_mis.extension.EDIT_JOB_DATA
import com.evsavik.apple.evsavik_mis.extension.FILE_TRANSITION
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_JOB
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.filenameIndex
import com.evsavik.apple.evsavik_mis.extension.getReadableYearMonthDate
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.getTaskDateByCalendar
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.openFileByBrowser
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.helper.MemberHelper
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetail
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetailInfo
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobData
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.AddMeetingMemberMainActivity
import de.hdodenhof.circleimageview.CircleImageView
import java.io.IOException
import java.net.URLEncoder
import java.util.Calendar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Implements the date dialog listener so the chosen range arrives in onDateSet, which updates both
 * the label and the stored dates.
 */
class AddWorkActivity : BasicActivity(), DatePickerForTaskDialogFragment.DatePickerDialogListener {
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Set only when an EDIT_JOB_DATA extra is present; it locks the assignee picker, enables
     * complete as soon as the menu exists, and triggers rejectToWait after a save.
     */
    private var isEditMode = false
    /**
     * True when a PROJECT_ID extra is given or the edited job carries a project; it selects the
     * project picker, FileType.ProjectItem and forced "true" flags in saveJob.
     */
    private var isProjectJob = false
    private var isMeetingJob = false
    private val TAG = AddWorkActivity::class.java.simpleName
    /**
     * Request code for AddFileActivity, matched in onActivityResult to receive the chosen file
     * list.
     */
    private  val REQ_FILE = 449

    private val client = ServerApi.evsavikHttpClient
    /**
     * A jiId of "0" means the job does not exist on the server yet; rejectToWait returns early for
     * it.
     */
    private var jiId = "0"
    private var projId = "0"

    private var itemName = ""
    private var itemContext = ""


    /**
     * The response* fields describe the assignee and come either from the edited JobData or from
     * MemberHelper.chairman after the picker returns.
     */
    private var responseAccount = ""
    private var responseCompany = ""

    private var responseName = ""

    /**
     * Kept as strings because saveJob writes them verbatim into the query string.
     */
    private var isAssign = "false"

    private var needConfirm = "false"
    /**
     * These hold the server's task-date format from getTaskDateByCalendar or JobData, while
     * choose_date_tv shows the readable form.
     */
    private var prelimDateS = ""
    private var prelimDateE = ""

    private var mrbId = "0"

    /**
     * Stays a default JobData unless the edit extra supplies one; onCreate reads Proj_ID from it
     * even in non-edit modes.
     */
    private var mJobData = JobData()

    /*edit file block*/
    private val originAttachedFiles:MutableList<String> = mutableListOf()
    /**
     * Server-side stored names, matched by position to originAttachedFiles; both are parsed from
     * comma-separated JobData fields.
     */
    private val serverAttachedFiles: MutableList<String> = mutableListOf()
    /**
     * The full list shown to the user: existing files preloaded in edit mode plus picks from
     * AddFileActivity. A REQ_FILE result replaces it wholesale.
     */
    private var uploadFiles:MutableList<FilePrepareUpload> = mutableListOf()


    /**
     * Files already on the server when editing began; afterSaveJob and saveFile subtract them,
     * relying on FilePrepareUpload equality for contains and remove.
     */
    private var originFiles:MutableList<FilePrepareUpload> = mutableListOf()
    /**
     * Assigned in onCreateOptionsMenu; listeners that touch it assume the menu has already been
     * created.
     */
    private lateinit var completeItem:MenuItem

    companion object{
        /**
         * Edit mode: passes the whole JobData as a serializable extra.
         */
        fun startForResult(activity:Activity,code:Int,jobData:JobData){
            val intent = Intent(activity,AddWorkActivity::class.java)
                intent.putExtra(EDIT_JOB_DATA,jobData)

            activity.startActivityForResult(intent,code)
        }
        /**
         * Project mode: only the project id is passed, and projId starts from it.
         */
        fun startForResult(activity:Activity,code:Int,projId:String){
            val intent = Intent(activity,AddWorkActivity::class.java)
            intent.putExtra(PROJECT_ID,projId)
            activity.startActivityForResult(intent,code)
        }
        /**
         * Meeting mode: the meeting id plus a flag that sends the save through saveMeetingJob.
         */
        fun startForResult(activity: Activity,code:Int,mrbId:String,isMeetingJob:Boolean){
            val intent = Intent(activity,AddWorkActivity::class.java)
            intent.putExtra(MRB_ID,mrbId)
            intent.putExtra(CREATING_MEETING_JOB,isMeetingJob)
            activity.startActivityForResult(intent,code)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_work)
        // Each extra is removed after it is read, so later reads of this same Intent no longer see
        // it.
        intent?.getSerializableExtra(EDIT_JOB_DATA)?.let {
           isEditMode = true
            mJobData = it as JobData
            intent.removeExtra(EDIT_JOB_DATA)
        }
        intent?.getStringExtra(PROJECT_ID)?.let {
            projId = it
            isProjectJob = true
            intent.removeExtra(PROJECT_ID)
        }
        // For example, an edited job with Proj_ID "12" becomes a project job, while "0" or ""
        // leaves it a plain job.
        if(!isProjectJob)isProjectJob = mJobData.proj_ID != "0" && mJobData.proj_ID != ""
        intent?.getStringExtra(MRB_ID)?.let {
            mrbId = it
            intent.removeExtra(MRB_ID)
        }
        // A missing flag reads as false.
        intent?.let {
            isMeetingJob = it.getBooleanExtra(CREATING_MEETING_JOB,false)

            it.removeExtra(CREATING_MEETING_JOB)
        }
        // The adapter must exist before initializeWork, because handleAttachFile adds rows to it
        // in edit mode.
        groupAdapter = GroupAdapter()
        initialAppBar()
        initializeWork()
    }

    private fun initializeWork(){

        // The fields are copied into state by hand because the text watchers are registered only
        // after setText runs here, so these setText calls do not reach them.
        if(isEditMode){
            // user input
            findViewById<EditText>(R.id.title_et).setText(mJobData.item_Name)
            itemName = mJobData.item_Name
            findViewById<EditText>(R.id.workdetail_et).setText(mJobData.item_Context)
            itemContext = mJobData.item_Context
            // select from dialog
            val startDate = mJobData.dateS_Prelim.getReadableYearMonthDate()
            val endDate = mJobData.dateE_Prelim.getReadableYearMonthDate()
            findViewById<TextView>(R.id.choose_date_tv).text = "$startDate - $endDate"
            prelimDateS = mJobData.dateS_Prelim
            prelimDateE = mJobData.dateE_Prelim

            jiId = mJobData.JI_ID
            projId = mJobData.proj_ID
            mrbId = mJobData.MRB_ID

            handleAttachFile(mJobData)

            findViewById<TextView>(R.id.worker_tv).visibility = View.GONE
            findViewById<TextView>(R.id.owner_string).visibility = View.VISIBLE
            findViewById<TextView>(R.id.owner_name).visibility = View.VISIBLE
            findViewById<TextView>(R.id.owner_name).text = mJobData.response_Name
            responseAccount = mJobData.response_Account
            responseCompany = mJobData.response_Company
            responseName = mJobData.response_Name

            // The assignee's photo is looked up by a separate request, since only the name fields
            // come from JobData.
            setAvatar()
        }



        // Blank input disables complete. Non-blank input re-checks all required fields; the
        // trimmed text is stored either way, so clearing the field empties itemName.
        afterTextChanged(findViewById(R.id.title_et)) {
            itemName = it.trim()
            if(it.trim().isNotEmpty()){
                completeItem.isEnabled = checkSubmitable()
            }else{
                completeItem.isEnabled = false
            }

        }
        afterTextChanged(findViewById(R.id.workdetail_et)) {
            itemContext = it.trim()
            if(it.trim().isNotEmpty()){
                completeItem.isEnabled = checkSubmitable()
            }else{
                completeItem.isEnabled = false
            }

        }
        // The assignee cannot be changed in edit mode. Project and meeting jobs use the project
        // assignment picker type.
        findViewById<ConstraintLayout>(R.id.assign_worker_linearlayout).setOnClickListener {
            if(isEditMode)return@setOnClickListener
            if(isProjectJob || isMeetingJob){
                AddMeetingMemberMainActivity.startForResult(this,AddMeetingMemberMainActivity.REQ_PROJECT_ASSIGN,AddMeetingMemberMainActivity.TYPE_OF_PROJECT_ASSIGN)
            }else{
                AddMeetingMemberMainActivity.startForResult(this,AddMeetingMemberMainActivity.REQ_ASSIGN,AddMeetingMemberMainActivity.TYPE_OF_ASSIGN)
            }
        }

        findViewById<TextView>(R.id.choose_date_tv).setOnClickListener {
            val dateDialog = DatePickerForTaskDialogFragment()
            // The label reads "start - end" once a range is chosen, giving two parts to preset the
            // dialog. Any other text splits into a different count, and the dialog opens without a
            // preset.
            val date = findViewById<TextView>(R.id.choose_date_tv).text.toString().split(" - ")
            if(date.size == 2){
                dateDialog.startDate = date.first()
                dateDialog.endDate = date.last()
            }
            dateDialog.show(supportFragmentManager, "DatePickerForTaskDialogFragment")
        }

        /*edit file block*/
        findViewById<ConstraintLayout>(R.id.task_file_layout).setOnClickListener {
            // The current list is passed so the file page starts from what is already attached.
            AddFileActivity.startForResult(this,REQ_FILE,uploadFiles)

        }

        findViewById<RecyclerView>(R.id.id_recyclerview_horizontal).adapter = groupAdapter
        groupAdapter.setOnItemClickListener { item, _ ->
            val self = item as AddFileRowDetail
            openFileByBrowser(this,self.file,self.url)
        }
    }

    private fun setAvatar(){
        // The employee key is Company-Name-Account joined by dashes, for example "C1-Amy-a01".
        val request = urlGetRequestBuilder(YAMANIAPI + "/api/Employee/GetEmployeeHRNO?Employee=${mJobData.response_Company}" +
                "-${mJobData.response_Name}" +
                "-${mJobData.response_Account}")
        client.newCall(request).enqueue(object:Callback{
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
               // The body is a JSON string literal, so the first and last characters (the quotes)
               // are cut; "\"p.jpg\"" becomes p.jpg.
               getResponseBodyString(response)?.let {
                   // strip the surrounding quotes
                   if(it.isNotEmpty()){
                       updateAvatar(it.substring(1,it.length - 1))

                   }
               } ?: throw NullPointerException()
            }

        })
    }
    /**
     * OkHttp callbacks run off the main thread, so the Glide load is posted to the UI thread and
     * skipped when the context is no longer valid.
     */
    private fun updateAvatar(imageUrl:String){
        runOnUiThread {
            if (isValidContextForGlide(this)) {
                Glide.with(this).load(imageUrl)
                    .error(R.drawable.chat_profilepic_one)
                    .into(findViewById<CircleImageView>(R.id.profile_photo))
            }
        }
    }

    /**
     * Both stored dates are always set together here, which is why checkSubmitable only tests the
     * end date.
     */
    override fun onDateSet(startDate: String, endDate: String, start: Calendar, end: Calendar) {
        findViewById<TextView>(R.id.choose_date_tv).text = "$startDate - $endDate"
        prelimDateS = start.getTaskDateByCalendar()
        prelimDateE = end.getTaskDateByCalendar()

        completeItem.isEnabled = checkSubmitable()
    }

    /**
     * The picker's choice is read from the shared MemberHelper.chairman rather than from the
     * result Intent; finishUploadFile clears it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == AddMeetingMemberMainActivity.REQ_ASSIGN || requestCode == AddMeetingMemberMainActivity.REQ_PROJECT_ASSIGN){
                MemberHelper.getChairman()?.let {
                    findViewById<TextView>(R.id.worker_tv).visibility = View.GONE
                    findViewById<TextView>(R.id.owner_string).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.owner_name).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.owner_name).text = it.user_Name

                    val empPic = it.empPic

                    if (isValidContextForGlide(this)) {
                        Glide.with(this).load(empPic)
                            .error(R.drawable.chat_profilepic_one)
                            .into(findViewById<CircleImageView>(R.id.profile_photo))
                    }

                    responseAccount = it.user_Account
                    responseCompany = it.company
                    responseName = it.user_Name

                    completeItem.isEnabled = checkSubmitable()
                }

            }else if(requestCode == REQ_FILE){
                //getting files from file choose page
                uploadFiles =  (data?.getSerializableExtra(FILE_TRANSITION) as ArrayList<FilePrepareUpload>).toMutableList()
                // The rows are rebuilt from scratch. The type is the text after the last dot:
                // "a.final.pdf" gives "pdf", and a name without a dot gives the whole name.
                groupAdapter.clear()
                if(uploadFiles.isNotEmpty()){
                    uploadFiles.forEach {
                        val type = it.filename.split(".").last()
                        groupAdapter.add(AddFileRowDetail(it.filename, type,it.file,it.url))
                    }
                }
            }
        }
    }
    /**
     * Replaces the title with a custom layout while keeping the up arrow, which routes to
     * onSupportNavigateUp.
     */
    private fun initialAppBar(){
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            elevation = 0.0f
        }
    }

    /**
     * Complete starts disabled until checkSubmitable passes. Edit mode enables it at once because
     * the prefilled data already meets the checks.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        completeItem = menu.findItem(R.id.task_complete)
        completeItem.isEnabled = false
        if(isEditMode)completeItem.isEnabled = true
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The task_complete case does not return, so it still falls through to the super call.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.task_complete->{
                if(isMeetingJob){
                    saveMeetingJob()
                }else{
                    saveJob()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back and up never finish directly; they show RecordWarmDialogFragment, which decides whether
     * to leave.
     */
    override fun onBackPressed() {
        val fragment = RecordWarmDialogFragment()
        fragment.show(supportFragmentManager,"RecordWarmDialogFragment")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * All four values must be non-empty. The start date is not tested because onDateSet and edit
     * mode always fill it with the end date.
     */
    private fun checkSubmitable():Boolean{
        return itemContext.isNotEmpty() &&
                itemName.isNotEmpty() &&
                prelimDateE.isNotEmpty()
                && responseName.isNotEmpty()
    }

    /**
     * A meeting job always sets both flags to "true" before posting.
     */
    private fun saveMeetingJob(){
        isAssign = "true"
        needConfirm = "true"
        // The typed title and detail are URL-encoded; the other values go in as they are.
        val request = urlRequestBuilderForPost("$YAMANIAPI/api/Job/SaveMeetingJob?" +
                "Proj_ID=$projId&JI_ID=$jiId&Item_Name=${URLEncoder.encode(itemName,"UTF-8")}&Item_Context=${URLEncoder.encode(itemContext,"UTF-8")}&" +
                "Response_Account=$responseAccount&Response_Company=$responseCompany&" +
                "Response_Name=$responseName&PrelimDate_S=$prelimDateS&PrelimDate_E=$prelimDateE" +
                "&MRB_ID=$mrbId")

        // The overlay blocks touches until terminateProgress or finishUploadFile clears it.
        startRotationProgress()
        client.newCall(request).enqueue(object:Callback{
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                terminateProgress()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = getResponseBodyString(response)
                if(!response.isSuccessful || body == null || body.length < 2){
                    terminateProgress()
                    return
                }
                // The returned quoted id is unwrapped, and file handling continues from it.
                afterSaveJob(body.substring(1,body.length - 1))
            }

        })

    }

    /**
     * A non-project job counts as assigned only when the assignee differs from the current user,
     * whose profile must be non-null here.
     */
    private fun saveJob(){
        if(isProjectJob){
            isAssign = "true"
            needConfirm = "true"
        }else{
            isAssign = if(MainActivity.currentEmployeeProfile!!.user_Account == responseAccount) "false" else "true"
            needConfirm = "false"
        }
        val request = urlRequestBuilderForPost(("$YAMANIAPI/api/Job/SaveJob?" +
                "JI_ID=$jiId&Proj_ID=$projId&Item_Name=${URLEncoder.encode(itemName.replace("'","\""),"UTF-8")}&Item_Context=${URLEncoder.encode(itemContext.replace("'","\""),"UTF-8")}&" +
                "Response_Account=$responseAccount&Response_Company=$responseCompany&" +
                "Response_Name=$responseName&IsAssign=$isAssign&NeedConfirm=$needConfirm&" +
                "PrelimDate_S=$prelimDateS&PrelimDate_E=$prelimDateE&MRB_ID=$mrbId").replace("'","\""))
        startRotationProgress()
        client.newCall(request).enqueue(object:Callback{
            override fun onFailure(call: Call, e: IOException) {
                // Failures are reported through ServerApi.handleApiFailure with status 500, and
                // the overlay is then removed.
                ServerApi.handleApiFailure(this@AddWorkActivity,500,e)
                terminateProgress()
            }
            override fun onResponse(call: Call, response: Response) {
                val body = getResponseBodyString(response)
                if(!response.isSuccessful || body == null || body.length < 2){
                    terminateProgress()
                    return
                }
                val id = body.substring(1,body.length - 1)
                // In edit mode, the status reset is fired alongside the file step and is not
                // awaited.
                if(isEditMode)rejectToWait()
                afterSaveJob(id)
            }

        })

    }
    /**
     * Returns early for a new job (jiId "0"); otherwise it posts the status change, closes the
     * response and ignores its content.
     */
    fun  rejectToWait(){
        if(jiId == "0") return

        val request = urlRequestBuilderForPost("$YAMANIAPI/api/Job/SaveStatus_RejectToWait?JI_ID=$jiId")
        client.newCall(request).enqueue(object:Callback{
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }

        })
    }

    /**
     * Hops to the UI thread because it is called from OkHttp callbacks.
     */
    private fun terminateProgress(){
        runOnUiThread {
            endRotationProgress()
        }
    }
    /**
     * Files that were already on the server are removed before deciding. For example, origin [a,
     * b] and upload [a, b, c] leave [c], so saveFile runs; an empty result goes straight to
     * finishUploadFile.
     */
    private fun afterSaveJob(id:String){
        runOnUiThread {
            // if this is edit mode, make sure only add files
            originFiles.forEach {
                if(uploadFiles.contains(it)){
                    uploadFiles.remove(it)
                }
            }
            if(uploadFiles.isNotEmpty()){
                saveFile(id)
            }else{
                finishUploadFile()
            }

        }
    }

    private fun saveFile(id:String){
        // Project jobs upload files as ProjectItem and all others as JobItem, against the id the
        // save returned.
        val type = if(isProjectJob)FileType.ProjectItem else FileType.JobItem

        //only handle additional add files
        val filesForPost = uploadFiles.filterNot {
            originFiles.contains(it)
        }.toMutableList()

        if(filesForPost.size == 0) {
            finishUploadFile()
            return
        }
        // The first remaining name is captured for the success message shown by
        // checkUploadFileSuccess.
        val filenameTmp = uploadFiles[0].filename

        // All pending files are sent in one multipart call built by ServerApi.uploadFile.
        ServerApi.uploadFile(type,id,filesForPost.toList().also { filesForPost.clear() }).enqueue(object:Callback{
            override fun onFailure(call: Call, e: IOException) {
                ServerApi.handleApiFailure(this@AddWorkActivity,500,e)
                terminateProgress()
            }

            override fun onResponse(call: Call, response: Response) {
                ServerApi.checkUploadFileSuccess(this@AddWorkActivity,response.code,filenameTmp)
                // go on with whatever is still left in filesForPost
                if(filesForPost.size == 0){
                    finishUploadFile()
                }else{
                    uploadFiles.clear()
                    uploadFiles.addAll(filesForPost)
                    saveFile(id)
                }


            }

        })
    }
    /**
     * Clears the shared member selection, then returns RESULT_OK to a project or meeting caller,
     * or otherwise opens MainActivity with FROM_ADD_JOB; both paths finish this screen.
     */
    private fun finishUploadFile(){
        runOnUiThread {
            endRotationProgress()
            MemberHelper.clear()
            if(isProjectJob||isMeetingJob){
                setResult(Activity.RESULT_OK)
            }else{
                val intent = Intent(this,MainActivity::class.java)
                intent.putExtra(FROM_ADD_JOB,true)
                startActivity(intent)
            }
            finish()
        }

    }

    /*edit file block*/
    private fun handleAttachFile(mJobData:JobData){
        // All three lists are reset before parsing. originFiles is not reset here, as it is only
        // filled once per edit.
        originAttachedFiles.clear()
        serverAttachedFiles.clear()
        uploadFiles.clear()

        // A value such as "a.pdf,b.jpg" splits into two names; an empty string adds nothing.
        if(mJobData.attFileName_Ori.isNotEmpty()){
            originAttachedFiles.addAll(mJobData.attFileName_Ori.split(","))
        }
        if(mJobData.attFileName.isNotEmpty()){
            serverAttachedFiles.addAll(mJobData.attFileName.split(","))
        }
        // Records each display name against its server name in the shared filenameIndex map,
        // pairing them by position.
        if(originAttachedFiles.isNotEmpty()){
            originAttachedFiles.forEachIndexed { index, it ->
                if (index < serverAttachedFiles.size) filenameIndex[it] = serverAttachedFiles[index]
            }
        }
        Log.d(TAG,filenameIndex.toString())
        //for every edit mode, make sure file list should show up
        if(originAttachedFiles.isNotEmpty()){
            originAttachedFiles.forEachIndexed { index, it ->
                if (index < serverAttachedFiles.size) {
                    val type = it.split(".").last()
                    val urlName = serverAttachedFiles[index]

                    // The file URL is the job's fileURL prefix joined with the server name.
                    val url  = mJobData.fileURL+urlName
                    groupAdapter.add(AddFileRowDetailInfo(it, type,url))
                    // Each entry goes into both lists, so afterSaveJob can later subtract the
                    // existing files and upload only new ones.
                    uploadFiles.add(FilePrepareUpload(null,it,url))
                    originFiles.add(FilePrepareUpload(null,it,url))
                }
            }
        }
    }
    /**
     * FLAG_NOT_TOUCHABLE blocks all input while a request runs; endRotationProgress clears it and
     * must run on the UI thread.
     */
    private fun startRotationProgress(){
        findViewById<RotateLoading>(R.id.rotateloading_save_progress_for_task).start()
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
    private fun endRotationProgress(){
        findViewById<RotateLoading>(R.id.rotateloading_save_progress_for_task).stop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    }
}
