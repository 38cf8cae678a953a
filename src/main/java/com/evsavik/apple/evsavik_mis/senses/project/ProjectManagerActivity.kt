/*
 * Shows one project's screen: a tabbed view pager of project fragments, a side drawer that lists
 * the project's activity entries, and toolbar actions for editing the project and opening its
 * chat. Activity data is fetched with OkHttp when the screen is created, when it resumes from a
 * calendar launch, and after an update result; the list is then rebuilt on the UI thread. Opening
 * chat follows a chain that re-enters goToChatRoom. It first checks for a cached dialog. If there
 * is none, it fetches the project's chat room id, or it builds a dialog from the job members,
 * saves the dialog's id to the server, caches the dialog and tries again. The _loading and
 * _gotoChatRoomBool flags stop the chain from starting twice and change what a repeated miss does.
 * Fragments switch the chat and edit actions through ProjectListener callbacks, and the menu items
 * those callbacks use are assigned in onCreateOptionsMenu.
 */
package com.evsavik.apple.evsavik_mis.senses.project

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.core.view.GravityCompat

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook._createProject
import com.evsavik.apple.evsavik_mis.adapters.ProjectsPageViewAdapter
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.ProjectJobListEcho
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_TITLE
import com.evsavik.apple.evsavik_mis.extension.FROM_CALENDAR
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.decodeToUTF8
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.model.NullProjectActiveItem
import com.evsavik.apple.evsavik_mis.model.ProjectActiveItem
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricOccupant
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectActivityData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectJobData
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.chat.ChatDetailActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import java.io.IOException

import kotlinx.android.synthetic.main.activity_project_manager.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ProjectManagerActivity : BasicActivity(), ProjectInfoFragment.ProjectListener {
    /**
     * Called by the info fragment. It stores the chat room id that goToChatRoom later looks up,
     * and it shows or hides the chat action.
     */
    override fun onToggleChatItem(isVisible:Boolean, projId: String, chatRoomId:String) {
        chatMenuItem.isVisible = isVisible
        mChatroomId = chatRoomId
        mProjId = projId
    }

    override fun onToggleEditItem(editBool: Boolean) {
        editProject.isVisible = editBool
    }

    /**
     * Set when the chat action starts the chain. It is cleared only after a chat screen has been
     * opened, so taps made in between are ignored.
     */
    var _loading = false
    /**
     * Becomes true on the first pass with no cached dialog. A later pass that still finds no
     * cached dialog fetches the dialog by id instead of requesting project data again.
     */
    var _gotoChatRoomBool = false

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    private lateinit var chatMenuItem: MenuItem
    private lateinit var editProject: MenuItem
    private var mProjId: String = ""
    private var mChatroomId: String = ""

    /**
     * Request codes compared in onActivityResult. REQ_CHAT is also passed to
     * ChatDetailActivity.startForResult.
     */
    private val REQ_UPDATE = 0xd2
    val REQ_CHAT = 0x122
    private val TAG = ProjectManagerActivity::class.java.simpleName
    /**
     * Taken from the PROJECT_ID extra and used in every request URL and by the pager adapter. It
     * stays empty when the extra is absent.
     */
    private var projId: String = ""
    private val client = ServerApi.evsavikHttpClient
    private var title: String = ""

    companion object {
        var isForceUpdate = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_manager)

        // Each extra is read on its own, so a missing one keeps its empty default.
        if (intent != null) {
            intent.getStringExtra(PROJECT_ID)?.let { projId = it }
        }

        if (intent != null) {
            intent.getStringExtra(PROJECT_TITLE)?.let { title = it }
        }

        groupAdapter = GroupAdapter()
        project_nav_recyclerview.adapter = groupAdapter

        project_manager_viewpager.adapter =
            ProjectsPageViewAdapter(supportFragmentManager, this, projId)
        // The tab bar takes its tabs from the pager's pages, so it must be set up after the
        // adapter is attached.
        project_manager_tabbar.setupWithViewPager(project_manager_viewpager)
        project_manager_viewpager.setPageTransformer(true, ZoomOutPageTransformer())

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = title

        // The first fetch fills the drawer list.
        fetchProjectActiveData()

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets onResume read the extras of the newest launch, such as
        // a calendar launch for another project.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Only intents that carry FROM_CALENDAR reload projId and refetch. Other resumes keep the
        // current list.
        if (intent.hasExtra(FROM_CALENDAR)) {
            Log.d(TAG, "RESUME is Called")

            projId = intent?.getStringExtra(PROJECT_ID) ?: throw NullPointerException()
            fetchProjectActiveData()
        }
    }

    /**
     * Only RESULT_OK counts. A chat result tells MainActivity that a dialog was added, and an
     * update result reloads the activity list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CHAT) {
                MainActivity.hasAddDialogFromProject = true
            } else if (requestCode == REQ_UPDATE) {
                fetchProjectActiveData()
            }
        }
    }

    private fun fetchProjectActiveData() {
        val url = "$YAMANIAPI/api/Job/GetProjActiveData?Proj_ID=$projId&returnJSON=true"
        val request = url.urlGetRequestBuilder()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                // A body such as "[{…},{…}]" yields two entries. Any body that does not start with
                // '[' is treated as having no entries.
                val list: List<ProjectActivityData> = if (body!!.startsWith('[')) {
                    gson.fromJson(body, Array<ProjectActivityData>::class.java).toList()
                } else {
                    emptyList()
                }

                // This callback runs off the main thread, so initialUi switches to the UI thread
                // before it touches views.
                initialUi(list)
            }
        })
    }

    private fun initialUi(projectActivityList: List<ProjectActivityData>) {
        runOnUiThread {
            // Clearing first stops a refetch from adding entries twice. An empty list shows a
            // single placeholder item instead.
            groupAdapter.clear()
            if (projectActivityList.isEmpty()) {
                groupAdapter.add(NullProjectActiveItem(this))
            } else {
                projectActivityList.forEach { data -> groupAdapter.add(ProjectActiveItem(data, this)) }
            }

            // The shared _createProject flag is reset before the jump is scheduled, so later
            // refreshes do not switch pages. After 500 ms the pager moves to index 1 without
            // animation.
            if (_createProject) {
                _createProject = false
                Handler().postDelayed({
                    project_manager_viewpager.setCurrentItem(1, false)
                }, 500)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.project_menu, menu)

        // These references are kept so the ProjectListener callbacks can change the items'
        // visibility later.
        editProject = menu.findItem(R.id.edit_project)
        chatMenuItem = menu.findItem(R.id.project_chat)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.project_chat -> {
                // While a chat chain is running, further taps return true and do nothing.
                if (!_loading) {
                    _loading = true
                    goToChatRoom()
                }
                return true
            }

            R.id.project_activity -> {
                // Toggles the drawer on the END side.
                if(drawerLayout.isDrawerOpen(GravityCompat.END)){
                    drawerLayout.closeDrawer(GravityCompat.END)
                }else{
                    drawerLayout.openDrawer(GravityCompat.END)
                }
                return true
            }

            // Opens the edit screen for projId. This branch has no return, so control reaches the
            // super call.
            R.id.edit_project -> {
                val intent = Intent(this, ProjectEditActivity::class.java).apply {
                    putExtra(PROJECT_ID, projId)
                }
                startActivityForResult(intent, REQ_UPDATE)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun goToChatRoom() {
        // A cached dialog for mChatroomId means the chat can open at once.
        val ericDialogs = EricDialogHolder.getChatDialogById(mChatroomId)
        if (ericDialogs == null) {
            // On the first miss the flag is set and project data is requested. That request either
            // finds a chat room id and calls this method again, or it creates a new dialog.
            if (!_gotoChatRoomBool) {
                _loading =true
                _gotoChatRoomBool = true
                fetchProjectData_1()
            } else {
                // On a later miss the dialog is loaded by id, and the current user is added to its
                // members before the chat opens.
                EricChatHelper.getEricDialogById(mChatroomId, object : EricEntityCallback<EricDialog> {
                    override fun onError(e: Exception?) {
                        e?.printStackTrace()
                    }

                    override fun onSuccess(ericDialog: EricDialog?) {
                        runOnUiThread {
                            ericDialog?.let { updateEricDialogMembers(it) }
                        }
                    }
                })
            }
        } else {
            ChatDetailActivity.startForResult(this, REQ_CHAT, ericDialogs)
            // _loading is cleared after 2000 ms, so a second tap within that time does not open a
            // second chat screen.
            Handler().postDelayed({
                _loading = false
            }, 2000)
        }
    }

    private fun fetchProjectData_1() {
        val url = "$YAMANIAPI/api/Job/GetProjData?Proj_ID=$projId&returnJSON=true"
        Log.d(TAG, "refetch...")
        val request = url.urlGetRequestBuilder()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                if(body!!.startsWith('[')){
                    // Only the first element of the array is used. Its attachment name is decoded
                    // before use.
                    val data = gson.fromJson(body, Array<ProjectData>::class.java).toList().first()

                    Log.d(TAG, data.toString())
                    data.attFileName_Ori = data.attFileName_Ori.decodeToUTF8()

                    println("")
                    // With a chat room id known, calling goToChatRoom again while
                    // _gotoChatRoomBool is set leads to a fetch of the dialog by id, not to this
                    // request being repeated.
                    if(data.chatRoom_ID.isNotEmpty() && data.chatRoom_ID.length > 0){
                        mChatroomId = data.chatRoom_ID
                        goToChatRoom()

                    }else{
                        // No chat room exists yet. The project name is kept as the dialog title,
                        // and a dialog is built from the job members.
                        projectName = data.proj_Name
                        downloadProjectJob()
                    }


                }
            }
        })
    }

    private fun downloadProjectJob() {
        HttpApiGun.downloadProjectJobDataList(projId, "All", object : ProjectJobListEcho() {
            override fun onSuccess(body: Array<ProjectJobData>) {
                val job: List<ProjectJobData> = body.toList()

                // Example: jobs (Running, "7"), (Confirm, "7"), (Running, "9"), (Done, "3") and
                // (Running, "") give ["7","9"]. Other statuses and empty ids are skipped, and
                // duplicates are found with a linear scan.
                val distinctQBIDs = arrayListOf<String>()
                // collect the distinct QB ids of running or confirmed jobs
                job.forEach { projectJobData ->
                    if(projectJobData.proj_Status == "Running" || projectJobData.proj_Status == "Confirm"){
                        if(projectJobData.QB_ID != ""){
                            var isUnique = true
                            distinctQBIDs.forEach { qbId ->
                                if (projectJobData.QB_ID == qbId) {
                                    isUnique = false
                                }
                            }

                            if (isUnique) {
                                distinctQBIDs.add(projectJobData.QB_ID)
                            }
                        }
                    }
                }

                // At least one matching user is needed to create a dialog. Otherwise a long toast
                // shows the Notenoughpeople string, and a later tap starts over.
                val ericUsers = EricUsersHolder.getEricUsersByQbId(distinctQBIDs).toMutableList()
                if (ericUsers.size > 0) {
                    createEricDialog(ericUsers)
                } else runOnUiThread {
                    _loading = false
                    _gotoChatRoomBool = false
                    val toast = Toast.makeText(this@ProjectManagerActivity, resources.getString(R.string.Notenoughpeople), Toast.LENGTH_LONG)
                    toast.show()
                }
            }

            override fun onError(call: Call, error: Any) {

            }
        })
    }

    private fun createEricDialog(ericUsers: List<EricUser>) {
        // The new dialog is named with projectName. On success its id is saved on the UI thread.
        EricChatHelper.createEricDialogWithCreateProject(ericUsers, projectName, object : EricEntityCallback<EricDialog> {
            override fun onError(e: Exception?) {
                e?.printStackTrace()
            }

            override fun onSuccess(ericDialog: EricDialog?) {
                runOnUiThread {
                    ericDialog?.let { saveEricDialogIdToServer(it) }
                }
            }
        })
    }

    /**
     * Set in fetchProjectData_1 just before downloadProjectJob and read by createEricDialog.
     */
    private var projectName: String = ""

    internal fun updateEricDialogMembers(dialog: EricDialog) {
        // The received dialog is copied so the member change is made on the copy. The current user
        // is added as an occupant with a second value of 0.
        val updateDialog = dialog.copy()
        val occupants = updateDialog.occupant
        occupants.add(EricOccupant(MainActivity.currentEricUser!!.id, 0))
        // Occupant ids are joined with commas. Occupants 12 and 34 plus the current user 56 give
        // "12,34,56".
        val userIds = occupants.map { it.user_id.toString() }.joinToString(separator = ",")
        EricChatHelper.updateEricDialogMembers(updateDialog, userIds, object : EricEntityCallback<EricDialog> {
            override fun onError(e: Exception?) {
                e?.printStackTrace()
            }

            override fun onSuccess(ericDialog: EricDialog?) {
                runOnUiThread {
                    ericDialog?.let{
                        // The chat opens for the updated dialog, and _loading is cleared at once,
                        // with no delay.
                        ChatDetailActivity.startForResult(this@ProjectManagerActivity, REQ_CHAT, it)
                        _loading = false
                    }
                }
            }
        })
    }

    internal fun saveEricDialogIdToServer(ericDialog: EricDialog) {
        // A POST links the dialog id to the project. Any response, whatever its status, goes on to
        // joinEricChat.
        val url = "$YAMANIAPI/api/Job/SaveProj_ChatRoomID?Proj_ID=$projId&ChatRoomID=${ericDialog.id}"
        val request = url.urlRequestBuilderForPost()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                joinEricChat(ericDialog)
            }
        })

    }

    private fun joinEricChat(ericDialog: EricDialog) {
        runOnUiThread {
            // The dialog is added to the holder on the UI thread before goToChatRoom runs again.
            EricDialogHolder.addDialog(ericDialog)
            mChatroomId = ericDialog.id.toString()
            goToChatRoom()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed()
        return true
    }
}
