/*
 * Shows one project for editing and saves the changes back to the server over HTTP. On start it
 * fetches the project by id and fills the screen, and only the project manager can change the
 * title, the secret level, or close or cancel the project. Saving posts the name and secret level
 * first, then uploads any attachments not already on the server. Every path that succeeds ends by
 * returning RESULT_OK and finishing, so the calling screen can refresh. Network callbacks run off
 * the UI thread, so each one hops back with runOnUiThread before touching views or the progress
 * overlay.
 */
package com.evsavik.apple.evsavik_mis.senses.project

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import androidx.appcompat.app.ActionBar
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.FileType
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.CloseProjectFragment
import com.evsavik.apple.evsavik_mis.extension.FILE_TRANSITION
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.decodeToUTF8
import com.evsavik.apple.evsavik_mis.extension.filenameIndex
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetail
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetailInfo
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectData
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddFileActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.work.CancelWorkActivity
import java.io.IOException
import java.net.URLEncoder
import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_project_edit.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Acts as the popup listener for the secret-level menu and as the delegate that
 * CloseProjectFragment calls when the user confirms closing the project.
 */
class ProjectEditActivity : BasicActivity(), PopupMenu.OnMenuItemClickListener , CloseProjectFragment.CloseProjectDelegage {

    val TAG: String = ProjectEditActivity::class.java.simpleName
    lateinit var completeItem: MenuItem
    lateinit var dialog: CloseProjectFragment
    private lateinit var groupAdapter: GroupAdapter<com.xwray.groupie.ViewHolder>
    private val client = ServerApi.evsavikHttpClient

    /**
     * Request codes that onActivityResult uses to tell the file picker's result apart from the
     * cancel screen's result.
     */
    var REQ_FILE = 588
    var REQ_CANCEL = 589


    /**
     * The attachments currently shown. It holds both files already on the server, added by
     * handleAttachFile, and files picked in AddFileActivity.
     */
    var uploadFiles: MutableList<FilePrepareUpload> = mutableListOf()
    private var originAttachedfFiles: MutableList<String> = mutableListOf()
    private var serverAttachedFiles: MutableList<String> = mutableListOf()
    /**
     * Files that were already on the server when the project loaded; saveFile leaves these out of
     * the upload by set membership.
     */
    private var filesFromServer: MutableSet<FilePrepareUpload> = mutableSetOf()
    /**
     * Stays "0" when the launching intent has no PROJECT_ID extra.
     */
    var projId: String = "0"
    private var projectName=""
    /**
     * The level code sent by saveProject: handleSecret sets "N" or "S", and initialUi copies the
     * server's raw value into it.
     */
    var secretlevel= ""

    /**
     * Maps the shown label to a code: the normal label gives "N" and any other label gives "S". It
     * also shows the label in white.
     */
    private fun handleSecret(secret: String) {
        if (secret == resources.getString(R.string.normal_lv)){
            secretlevel="N"
        } else{
            secretlevel="S"

        }
        secret_level_tv.text=secret
        secret_level_tv.setTextColor(Color.WHITE)
    }

    /**
     * Handles the secret_level_menu popup and returns false for any other item so the event is not
     * consumed.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when(item?.itemId){
            R.id.secret_lv->{
                val secretparameter= resources.getString(R.string.secret_lv)
                handleSecret(secretparameter)
                return true
            }
            R.id.normal_lv->{
                val secretparameter= resources.getString(R.string.normal_lv)
                handleSecret(secretparameter)
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_edit)
        groupAdapter = GroupAdapter()
        dialog = CloseProjectFragment()

        intent?.let {
            val id = intent.getStringExtra(PROJECT_ID)
            id?.let {
                projId = it
            }
        }

        initialAppBar()


        project_edit_recyclerview_horizontal.adapter = groupAdapter

        fetchProjectData()

    }

    /**
     * Runs a GET for the project and blocks touches while it runs. The data is parsed only when
     * the body starts with '[', and only the first array element is used. After the file names are
     * decoded, initialUi clears the overlay.
     */
    private fun fetchProjectData() {
        val url = YAMANIAPI + "/api/Job/GetProjData?Proj_ID=${projId}&returnJSON=true"
        Log.d(TAG, "refetch...")
        val request = urlGetRequestBuilder(url)
        startRotationProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                this@ProjectEditActivity.terminateRotatingProgress()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                if (body!!.startsWith('[')) {
                    val mList = gson.fromJson<Array<ProjectData>>(body, Array<ProjectData>::class.java)
                    var mProjectData = mList.first()

                    mProjectData.attFileName_Ori=decodeToUTF8(mProjectData.attFileName_Ori)

                    Log.d(TAG, mProjectData.toString())
                    initialUi(mProjectData)
                } else {
                    this@ProjectEditActivity.terminateRotatingProgress()
                }
            }
        })
    }

    /**
     * Runs on the UI thread because fetchProjectData calls it from the OkHttp callback.
     */
    private fun initialUi(projectData: ProjectData) {
        runOnUiThread {
            endRotationProgress()
            // A user who is not the project manager gets a read-only title and no close or cancel
            // buttons, but can still open the file picker.
            if (MainActivity.currentEmployeeProfile!!.user_Account!=projectData.PM_Account){

                title_et.isEnabled=false
                cancel_btn.visibility=View.GONE
                end_btn.visibility=View.GONE

                file_tv.setOnClickListener {
                    AddFileActivity.startForResult(this@ProjectEditActivity, REQ_FILE, uploadFiles)
                }
            }else{

                file_tv.setOnClickListener {
                    AddFileActivity.startForResult(this@ProjectEditActivity, REQ_FILE, uploadFiles)
                }
                secret_level_tv.setOnClickListener {
                    showPopupMenu(it)
                }

                // The counts are compared as strings. Example: jobCount "3" and finishJobCount "3"
                // shows the close button. "0" and "0" hides it, because a project with no jobs
                // cannot be closed.
                if (projectData.jobCount==projectData.finishJobCount && projectData.jobCount!="0"){
                    end_btn.visibility=View.VISIBLE
                }else{
                    end_btn.visibility=View.GONE
                }

                when (projectData.proj_Status) {
                    "Running" -> {
                        title_et.isEnabled=false
                    }
                    "Finish" -> {
                        title_et.isEnabled=false
                        // completeItem is lateinit, so onCreateOptionsMenu must already have run
                        // when a project with status "Finish" is shown.
                        completeItem.isEnabled=false
                        end_btn.visibility=View.GONE
                        cancel_btn.visibility=View.GONE
                    }
                }
            }

            end_btn.setOnClickListener {
                dialog.show(supportFragmentManager, "CloseProjectFragment")
            }

            cancel_btn.setOnClickListener {
                CancelWorkActivity.startForResult(this@ProjectEditActivity, REQ_CANCEL,projId,true)
            }

            title_et.setText(projectData.proj_Name)

            manager_tv.text = projectData.PM_Name
            secret_level_tv.apply {
                // A secretLevel equal to secret_params or to "N" shows the normal label; every
                // other value, including null, shows the secret label.
                if (projectData.secretLevel.equals(resources.getString(R.string.secret_params))||projectData.secretLevel.equals("N")){
                    text=resources.getString(R.string.normal_lv)
                }else{
                    text=resources.getString(R.string.secret_lv)
                }
            }

            secretlevel=projectData.secretLevel

            Log.d(TAG, "Handle attach file is called")
            handleAttachFile(projectData)
        }
    }

    fun showPopupMenu(v: View) {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener(this)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.secret_level_menu, popup.menu)
        popup.show()
    }

    /**
     * Reacts only to RESULT_OK, so backing out of the picker or the cancel screen changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == REQ_FILE) {
                // Replaces the whole list with what the picker returned, so files loaded from the
                // server stay only if the picker passed them back.
                uploadFiles = data?.getSerializableExtra(FILE_TRANSITION).let{ it as java.util.ArrayList<FilePrepareUpload>}.toMutableList()
                groupAdapter.clear()


                uploadFiles.forEach {file->
                    val fileType = file.filename.split(".").last()
                    groupAdapter.add(AddFileRowDetail(file.filename, fileType, file.file,file.url))
                }

                if (uploadFiles.isNotEmpty()) {
                    file_tv.text = uploadFiles.size.toString() + " ${resources.getString(R.string.attacheds)}"
                } else {
                    file_tv.text = "${resources.getString(R.string.no_attachment)}"
                }
            }else if (requestCode == REQ_CANCEL){
                updateProject()
            }

        }
    }

    /**
     * Called by CloseProjectFragment after the user confirms. It posts the finish status with
     * JI_ID=0 and then ends the screen through updateProject.
     */
    override fun postToCloseProject() {
        val url = YAMANIAPI + "/api/Job/SaveStatus_Finish?Proj_ID=" + projId + "&JI_ID=0"
        val request = urlRequestBuilderForPost(url)
        client.newCall(request).enqueue(object: Callback{
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) return
                val responseBody = getResponseBodyString(response)
                responseBody!!.substring(1,responseBody.length-1)
                updateProject()
            }
        })
    }


    /**
     * The name is URL-encoded, but secretlevel goes into the query as it stands. The first and
     * last characters of the response are cut off and the rest is used as the project id. Example:
     * a body of "\"42\"" becomes 42.
     */
    private fun saveProject() {

        val url = YAMANIAPI + "/api/Job/SaveProject?Proj_ID=" + projId+"&Proj_Name=" + URLEncoder.encode(projectName, "UTF-8")+"&SecretLevel=" +secretlevel
        val request = urlRequestBuilderForPost(url)
        startRotationProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                this@ProjectEditActivity.terminateRotatingProgress()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                if (!response.isSuccessful || responseBody == null || responseBody.length < 2) {
                    this@ProjectEditActivity.terminateRotatingProgress()
                    return
                }
                val str = responseBody!!.substring(1,responseBody.length-1)
                afterSaveProject(str)
            }
        })
    }

    /**
     * Switches to the UI thread before choosing between uploading attachments and finishing right
     * away.
     */
    private fun afterSaveProject(projectId: String) {

        runOnUiThread {
            if (uploadFiles.isNotEmpty()) {
                saveFile(projectId)
            } else {
                updateProject()
            }
        }

    }

    /**
     * When every attachment came from the server, nothing is uploaded and the screen finishes at
     * once.
     */
    private fun saveFile(projectID: String) {
        try {
            var filesForPost = mutableListOf<FilePrepareUpload>()
            // Only files not already stored on the server are uploaded
            uploadFiles.forEach { file ->
                if (!filesFromServer.contains(file)) {
                    filesForPost.add(file)
                }
            }

            if (filesForPost.size == 0) {
                updateProject()
                return
            }

            // Only the first file's name is passed to checkUploadFileSuccess, which reports the
            // outcome of the whole batch.
            var fileName = filesForPost[0].filename
            ServerApi.uploadFile(FileType.Project,projectID, filesForPost).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A network failure is reported with status 500 and the overlay is cleared.
                    // The screen stays open so the user can try again.
                    ServerApi.handleApiFailure(this@ProjectEditActivity, 500, e)
                    this@ProjectEditActivity.terminateRotatingProgress()
                }

                override fun onResponse(call: Call, response: Response) {
                    ServerApi.checkUploadFileSuccess(this@ProjectEditActivity, response.code, fileName)
                    if (!response.isSuccessful) {
                        this@ProjectEditActivity.terminateRotatingProgress()
                        return
                    }
                    if (filesForPost.size == 0) {
                        updateProject()
                    } else {
                        uploadFiles.clear()
                        uploadFiles.addAll(filesForPost)
                        filesFromServer.addAll(filesForPost)
                        saveFile(projectID)
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The server sends two comma-separated lists that match by position: the original names and
     * the stored names. For example, "a.pdf,b.doc" with "x1.pdf,x2.doc" makes a row for a.pdf
     * whose URL is fileURL + "x1.pdf".
     */
    fun handleAttachFile(mProjectData: ProjectData) {
        // Clearing first makes the lists reflect only this response if the method runs again.
        originAttachedfFiles.clear()
        serverAttachedFiles.clear()
        uploadFiles.clear()

        // The length check matters because splitting an empty string gives one empty name, which
        // would otherwise become a row.
        if (mProjectData.attFileName_Ori!!.length > 0) {
            originAttachedfFiles.addAll(mProjectData.attFileName_Ori!!.split(","))
        }

        if (mProjectData.attFileName!!.length > 0) {
            serverAttachedFiles.addAll(mProjectData.attFileName!!.split(","))
        }

        // Records each original name with its stored name in the shared filenameIndex map.
        if (originAttachedfFiles.isNotEmpty()) {
            originAttachedfFiles.forEachIndexed { index, s ->
                if (index < serverAttachedFiles.size) {
                    filenameIndex.put(s, serverAttachedFiles.get(index))
                }
            }
        }

        Log.d(TAG, filenameIndex.toString())

        if (originAttachedfFiles.isNotEmpty()) {
            originAttachedfFiles.forEachIndexed { index, s ->
                if (index < serverAttachedFiles.size) {
                    val fileType = s.split(".").last()
                    val fileName = serverAttachedFiles.get(index)
                    val fileUrl = mProjectData.fileURL+fileName
                    groupAdapter.add(AddFileRowDetailInfo(s, fileType, fileUrl))
                    uploadFiles.add(FilePrepareUpload(null, s, fileUrl))
                    // Recording the file here as well lets saveFile skip it, so it is not uploaded
                    // again.
                    filesFromServer.add(FilePrepareUpload(null, s, fileUrl))
                }
            }
            file_tv.text = originAttachedfFiles.size.toString() + " ${resources.getString(R.string.attacheds)}"
        } else {
            file_tv.text = "${resources.getString(R.string.no_attachment)}"
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks all touches until endRotationProgress clears it, so the user
     * cannot send a second request while one is running.
     */
    private fun startRotationProgress() {

        rotateloading_edit_project.start()
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    /**
     * Changes views and window flags, so it must run on the UI thread.
     */
    fun endRotationProgress() {
        rotateloading_edit_project.stop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * A wrapper for OkHttp callbacks, which run off the UI thread.
     */
    private fun terminateRotatingProgress() {
        runOnUiThread {
            endRotationProgress()
        }
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0F);
        tvTitle.text = resources.getString(R.string.project_edit)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        // Keeps the save item so initialUi can disable it for a finished project.
        completeItem = menu.findItem(R.id.task_complete)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            // Saves only when the trimmed title is not empty. A blank title falls through to the
            // default handling and nothing is sent.
            R.id.task_complete -> {
                val tilte = title_et.text.toString()
                if (tilte.trim().length > 0) {
                    projectName=title_et.text.toString().trim()
                    saveProject()
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The single success exit: it returns RESULT_OK and finishes on the UI thread, so it is safe
     * to call from network callbacks.
     */
    private fun updateProject(){
        runOnUiThread {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
