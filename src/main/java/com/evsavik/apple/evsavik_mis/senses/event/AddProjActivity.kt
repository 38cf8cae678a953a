/*
 * Lets the user create a project by entering a name, picking a secrecy level from a popup, and
 * optionally attaching files chosen on AddFileActivity. The toolbar's complete item stays disabled
 * until both the name and the level are set. Pressing it posts the project to the server, uploads
 * the attachments against the returned id, and then returns to MainActivity. Network callbacks
 * arrive off the main thread, so every UI change goes through runOnUiThread, and a rotating loader
 * with a not-touchable window blocks input for the whole save. Back and up both show a
 * RecordWarmDialogFragment instead of leaving directly.
 */
package com.evsavik.apple.evsavik_mis.senses.event

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import com.victor.loading.rotate.RotateLoading
import com.evsavik.apple.evsavik_mis.Brook._createProject
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.FileType
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.RecordWarmDialogFragment
import com.evsavik.apple.evsavik_mis.extension.FILE_TRANSITION
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_JOB
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AddProjActivity : BasicActivity(), PopupMenu.OnMenuItemClickListener {
    private val TAG = AddProjActivity::class.java.simpleName
    /**
     * Assigned in onCreateOptionsMenu. The title watcher and handleSecret both write to it, so
     * they rely on the menu already being created.
     */
    private lateinit var completeItem: MenuItem
    private val client = ServerApi.getEvsavikHttpClient()
    /**
     * Replaced wholesale on each picker result, and handed back to AddFileActivity when the picker
     * is reopened.
     */
    private var uploadFiles = mutableListOf<FilePrepareUpload>()
    /**
     * Request code that identifies the file picker's result in onActivityResult.
     */
    private var REQ_FILE = 488
    private var projectName = ""
    /**
     * Empty until a level is picked. After that it is "N" for the normal level or "S" otherwise,
     * and it is sent as the SecretLevel query parameter.
     */
    private var secretlevel = ""

    private fun handleSecret(secret: String) {
        // Any label other than the normal one maps to "S", not just the secret label.
        secretlevel = if (secret == resources.getString(R.string.normal_lv)) "N" else "S"
        findViewById<TextView>(R.id.secret_level_tv).apply { text = secret }
        findViewById<TextView>(R.id.secret_level_tv).setTextColor(Color.WHITE)
        // Rechecked here because the name may already be typed. If a level is picked first, the
        // item stays disabled until a name exists.
        completeItem.isEnabled = checkSubmitable()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // A null item has no id, so it falls through to return false.
        when (item?.itemId) {
            R.id.secret_lv -> {
                val secret = resources.getString(R.string.secret_lv)
                handleSecret(secret)
                return true
            }
            R.id.normal_lv -> {
                val normal = resources.getString(R.string.normal_lv)
                handleSecret(normal)
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_proj)
        initialAppBar()
        initialUi()
    }

    private fun initialUi() {
        // The !! throws if MainActivity has no current employee profile.
        findViewById<TextView>(R.id.manager_tv).apply { text = MainActivity.currentEmployeeProfile!!.user_name }
        findViewById<TextView>(R.id.file_tv).setOnClickListener {
            AddFileActivity.startForResult(this, REQ_FILE, uploadFiles)
        }
        findViewById<TextView>(R.id.secret_level_tv).setOnClickListener {
            showPopupMenu(it)
        }
        // The trimmed text is stored, so "  Alpha " becomes "Alpha". Blank text disables the
        // complete item.
        afterTextChanged(findViewById<EditText>(R.id.title_et)) {
            if (it.trim().isNotEmpty()) {
                projectName = it.trim()
                completeItem.isEnabled = checkSubmitable()
            } else {
                projectName = ""
                completeItem.isEnabled = false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Only an OK result from the file picker replaces the list; a cancelled pick keeps the
        // previous selection.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_FILE) {
            // Expects an OK result to carry an ArrayList of FilePrepareUpload under
            // FILE_TRANSITION. It is copied into a new mutable list.
            uploadFiles = (data?.getSerializableExtra(FILE_TRANSITION) as ArrayList<FilePrepareUpload>).toMutableList()
            uploadFiles.apply {
                // For 3 files, the label becomes "3" followed by the attacheds text. An empty list
                // leaves the label as it was.
                if (this.isNotEmpty()) findViewById<TextView>(R.id.file_tv).apply {
                    text = uploadFiles.size.toString() + resources.getString(R.string.attacheds)
                }
            }
        }
    }

    private fun initialAppBar() {
        // Replaces the default title with the custom abs_layout, whose tvTitle is filled in below.
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        findViewById<AppCompatTextView>(R.id.tvTitle).text = resources.getString(R.string.create_new_project)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        // Starts disabled; handleSecret and the title watcher enable it once checkSubmitable
        // passes.
        completeItem = menu.findItem(R.id.task_complete).apply {
            isEnabled = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.task_complete -> {
                // Starts the asynchronous save and then falls through to super.
                saveProject()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // super is not called, so back never finishes the activity directly; it only shows the
        // dialog.
        val dlg = RecordWarmDialogFragment()
        dlg.show(supportFragmentManager, "RecordWarmDialogFragment")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun showPopupMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.setOnMenuItemClickListener(this)
        val inflater: MenuInflater = popup.menuInflater
        inflater.inflate(R.menu.secret_level_menu, popup.menu)
        popup.show()
    }

    private fun checkSubmitable(): Boolean {
        return (projectName.isNotEmpty() && secretlevel.isNotEmpty())
    }

    /**
     * Sent as Proj_ID. Nothing in this class changes it, so every save sends 0.
     */
    private var projId = "0"

    private fun saveProject() {
        // Only the name is URL-encoded. Then every single quote in the whole URL becomes a double
        // quote. Uri.encode leaves apostrophes as they are, so a name like O'Neil goes out as
        // O"Neil.
        val req = urlRequestBuilderForPost(
            ("$YAMANIAPI/api/Job/SaveProject"
                    + "?Proj_ID=$projId"
                    + "&Proj_Name=${Uri.encode(projectName)}"
                    + "&SecretLevel=$secretlevel")
                .replace("'", "\"")
        )
        // Touches stay blocked until endRotationProgress runs, directly or through
        // terminateProgress or finishUploadFile.
        startRotationProgress()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On a network failure only the loader stops. The form keeps its values and the
                // complete item stays enabled, so the user can submit again.
                e.printStackTrace()
                terminateProgress()
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is expected to be a quoted string; its first and last characters are
                // dropped, so "\"123\"" yields 123. An error status, a missing body or a body
                // shorter than two characters only stops the loader.
                val responseStr = response.getResponseBodyString()
                if (!response.isSuccessful || responseStr == null || responseStr.length < 2) {
                    terminateProgress()
                    return
                }
                val proj_id = responseStr.substring(1, responseStr.length - 1)
                // The server reports a duplicate name with this exact text instead of an id. Any
                // other text is treated as the new project's id.
                if (proj_id == "This project is exist.") {
                    runOnUiThread {
                        endRotationProgress()
                        Toast.makeText(
                            this@AddProjActivity,
                            resources.getString(R.string.ThisProjectIsExist),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // The id is stored in MainActivity before any upload; afterSaveProject then
                    // moves the rest onto the main thread.
                    MainActivity.idProject = proj_id
                    afterSaveProject(proj_id)
                }
            }
        })
    }

    internal fun terminateProgress() {
        runOnUiThread {
            endRotationProgress()
        }
    }

    internal fun afterSaveProject(id: String) {
        runOnUiThread {
            // With no attachments, the flow goes straight to finishing.
            if (uploadFiles.isNotEmpty()) saveFile(id)
            else finishUploadFile()
        }
    }

    private fun saveFile(id: String) {
        if (uploadFiles.size == 0) {
            finishUploadFile()
            return
        }
        // Taken before the call so that the upload result check reports the first file's name.
        val fileName = uploadFiles[0].filename
        // The whole list is passed in a single upload call for this project id.
        ServerApi.uploadFile(FileType.Project, id, uploadFiles.toList().also { uploadFiles.clear() }).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ServerApi.handleApiFailure(this@AddProjActivity, 500, e)
            }

            override fun onResponse(call: Call, response: Response) {
                ServerApi.checkUploadFileSuccess(this@AddProjActivity, response.code, fileName)
                response.close()
                // The next step is chosen by the list's size after the response: an empty list
                // finishes, otherwise saveFile runs again with the same id.
                if (uploadFiles.size == 0) finishUploadFile()
                else saveFile(id)
            }
        })
    }

    private fun finishUploadFile() {
        runOnUiThread {
            endRotationProgress()
            // Both flags are set before MainActivity starts, so they are already in place when it
            // receives the FROM_ADD_JOB extra.
            MainActivity.isFromAddProject = true
            _createProject = true
            Intent(this, MainActivity::class.java).apply {
                putExtra(FROM_ADD_JOB, true)
            }.also { startActivity(it) }
            // Finishing removes this screen, so pressing back from MainActivity does not return to
            // the filled form.
            finish()
        }
    }

    private fun startRotationProgress() {
        findViewById<RotateLoading>(R.id.rotateloading_save_project).start()
        // Stops the window from receiving touches while a save runs, which prevents a second
        // submit.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    internal fun endRotationProgress() {
        findViewById<RotateLoading>(R.id.rotateloading_save_project).stop()
        // Touches the views and window, so it must run on the main thread; the network callbacks
        // reach it through runOnUiThread.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
