/*
 * Shows one project's details, fetched by project id, and lets the user move a project from Temp
 * to Wait status. Every resume clears the adapter and attachment lists and refetches the project.
 * The response is parsed on OkHttp's thread, and initialUi applies it on the UI thread, also
 * telling the host activity through ProjectListener whether chat and edit items apply. The build
 * button posts the status change, looks up chat users by the returned QB_ID values and creates a
 * chat dialog. Its id is then saved to the server, and the project is refetched with isShowDialog
 * set, so the confirmation dialog appears after the redraw.
 */
package com.evsavik.apple.evsavik_mis.senses.project

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.AmountLimitWarningDialogFragment
import com.evsavik.apple.evsavik_mis.extension.decodeToUTF8
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetailInfo
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectTempToWait
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import kotlinx.android.synthetic.main.fragment_project_info.view.*
import java.io.IOException

class ProjectInfoFragment : Fragment(){

    /**
     * The host activity gets isVisible true only for Running or Confirm projects, and editBool
     * true only when the signed-in account is the project's PM account.
     */
    interface ProjectListener{
        fun onToggleChatItem(isVisible:Boolean,projId: String,chatRoomId:String)
        fun onToggleEditItem(editBool:Boolean)
    }
    lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Set just before a refetch that follows a successful status change. initialUi shows the
     * dialog and resets the flag, so the dialog appears once per change.
     */
    var isShowDialog = false
    /**
     * Stays null when the activity does not implement ProjectListener. Every call goes through ?.,
     * so the fragment still works without a listener.
     */
    var projectListener : ProjectListener?=null
    /**
     * Must be set through setProjectId before onResume runs. Otherwise every request sends an
     * empty Proj_ID. setProjectId returns this so it can be chained after construction.
     */
    var projId=""
    private val client = ServerApi.getEvsavikHttpClient()
    fun setProjectId(projectId:String): ProjectInfoFragment {
        this.projId=projectId
        return this
    }
    companion object {
        /**
         * These companion fields are shared by every instance and hold the PM account and status
         * of the most recently loaded project.
         */
        var pmAccount=""
        var projStatus = ""
        fun onCreateChat(){
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            projectListener = activity as ProjectListener
        }catch (e:ClassCastException){
            Log.d(TAG,"activity didn't conform ProjectListener")
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created once in onCreate, so the adapter outlives the view. onViewCreated attaches it to
        // each newly inflated RecyclerView.
        groupAdapter = GroupAdapter<ViewHolder>()
    }
    var projectName=""
    private val TAG = ProjectInfoFragment::class.java.simpleName
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_project_info,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val groupRecyclerView = requireView().project_id_recyclerview_horizontal
        groupRecyclerView.adapter = groupAdapter
    }

    override fun onResume() {
        super.onResume()
        // handleAttachFile and groupAdapter.add only append, so without this clear each resume
        // would duplicate the attachment rows.
        clear()
        fetchProjectData()
    }
    override fun onDestroy() {
        super.onDestroy()
        projectListener=null
    }
    fun clear(){
        groupAdapter.clear()
        originAttachedfFiles.clear()
        serverAttachedFiles.clear()
    }

    fun fetchProjectData(){
        val url = "$YAMANIAPI/api/Job/GetProjData?Proj_ID=$projId&returnJSON=true"
        Log.d(TAG,"refetch...")
        val request = url.urlGetRequestBuilder()
        client.newCall(request)
            .enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    e.printStackTrace()
                }
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    // Only a body starting with "[" is handled; any other body is ignored without
                    // a UI change. Only the first project in the array is used, and an empty array
                    // returns early.
                    val body : String = response.getResponseBodyString()!!
                    val gson = GsonBuilder().create()
                    if (body.startsWith("[")){
                        val mProjectData = gson.fromJson(body, Array<ProjectData>::class.java).toList().firstOrNull() ?: return
                        Log.d(TAG,mProjectData.toString())
                        // Passed through decodeToUTF8 before handleAttachFile splits it by comma
                        // into display names.
                        mProjectData.attFileName_Ori = mProjectData.attFileName_Ori.decodeToUTF8()
                        initialUi(mProjectData)
                    }
                }
            })
    }
    private fun initialUi(mProjectData: ProjectData) {
        // OkHttp delivers callbacks on a background thread, so every view and listener update here
        // is posted to the UI thread. If the fragment is detached, activity is null and the update
        // is dropped; it is also dropped when the fragment's view no longer exists.
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            projectName = mProjectData.proj_Name
            // Chat is offered only for Running or Confirm. Every other status hides it, and
            // chatRoom_ID is passed either way.
            if (mProjectData.proj_Status == "Running" || mProjectData.proj_Status == "Confirm"){
                projectListener?.onToggleChatItem(true,projId,mProjectData.chatRoom_ID)
            }else
                projectListener?.onToggleChatItem(false,projId,mProjectData.chatRoom_ID)

            // currentEmployeeProfile must be non-null here, or the !! throws on the UI thread.
            if(mProjectData.PM_Account!=MainActivity.currentEmployeeProfile!!.user_Account ) {
                projectListener?.onToggleEditItem(false)
            }else{
                projectListener?.onToggleEditItem(true)
            }
            requireView().title_tv.text = mProjectData.proj_Name
            requireView().manager_tv.text = mProjectData.PM_Name
            pmAccount = mProjectData.PM_Account
            // Either the secret_params string or "N" shows the normal label; any other value shows
            // the secret label.
            if(mProjectData.secretLevel==resources.getString(R.string.secret_params)||
                mProjectData.secretLevel=="N")
            requireView().secret_level_tv.text = resources.getString(R.string.normal_lv)
            else
            requireView().secret_level_tv.text = resources.getString(R.string.secret_lv)

            val running = resources.getString(R.string.proj_running)
            val pending = resources.getString(R.string.proj_pending)
            val waitAccept = resources.getString(R.string.proj_wait_accept)
            val isBuilt = resources.getString(R.string.proj_is_built)
            val terminated = resources.getString(R.string.proj_terminated)
            val completed = resources.getString(R.string.proj_completed)
            projStatus = mProjectData.proj_Status
            // the work page decides its "+ Add work" row from these two: it redraws its rows (an empty
            // list keeps those it has) now that they are known
            parentFragmentManager.fragments.filterIsInstance<ProjectWorkFragment>().forEach { it.initialUi(listOf()) }
            // A status not listed here leaves status_tv with its previous text.
            when(mProjectData.proj_Status){
                "Confirm"->requireView().status_tv.text = isBuilt
                "Running"->requireView().status_tv.text = running
                "Temp"->requireView().status_tv.text = pending
                "Wait"->requireView().status_tv.text = waitAccept
                "Interrupt"->requireView().status_tv.text = terminated
                "Finish"->requireView().status_tv.text = completed
            }

            val isConfirmable = mProjectData.isConfirmable()
            println(isConfirmable)
            requireView().build_project_btn.visibility =  if(mProjectData.isConfirmable()) View.VISIBLE else View.GONE
            // Must run after clear(), because it appends to the attachment lists and the adapter.
            handleAttachFile(mProjectData)

            // Every item is cast to AddFileRowDetailInfo, and its url is opened with ACTION_VIEW,
            // so the system chooses the viewer app.
            groupAdapter.setOnItemClickListener { item, _ ->
                val fileInfo = item as AddFileRowDetailInfo
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(fileInfo.url)
                startActivity(intent)
            }
            // 1.有從專案工作項目訂定工作=>可建專案
            if(mProjectData.jobCount=="0"){
                // jobCount is compared as text, so only exactly "0" gives this dimmed look. The
                // button stays clickable but only shows a toast instead of posting.
                val emptyJobHint = resources.getString(R.string.create_project_btn_warn)
                requireView().build_project_btn.setBackgroundColor(Color.parseColor("#322fc3d2"))
                requireView().build_project_btn.setTextColor(Color.parseColor("#80ffffff"))
                requireView().build_project_btn.setOnClickListener {
                    Toast.makeText(activity,emptyJobHint,Toast.LENGTH_SHORT).show()
                }
            }
            else{
                val btnEnableHint = resources.getString(R.string.create_project_btn_warn)
                requireView().build_project_btn.setBackgroundColor(Color.parseColor("#2fc3d2"))
                requireView().build_project_btn.setTextColor(Color.parseColor("#ffffff"))
                // Any other jobCount, including an empty one, lets the button post the
                // Temp-to-Wait change.
                requireView().build_project_btn.setOnClickListener {
                    postTempToWait()
                }
            }

            requireView().cancel_reason_tv_proj.text = mProjectData.interrupt_Reason
            // The cancel title is shown only when the reason has non-blank text.
            if(requireView().cancel_reason_tv_proj.text.trim().isNotEmpty()) requireView().cancel_title.visibility=View.VISIBLE
            if (isShowDialog){
                showDialog()
                isShowDialog = false
            }
        }
    }

    fun showDialog(){
        val title = resources.getString(R.string.wait_for_accept_job)
        val msg = resources.getString(R.string.project_created_after_confirm)
        val amountWarningDialog = AmountLimitWarningDialogFragment.newInstance(title,msg)
        // Needs an attached activity, or the !! throws. Here it is reached from inside initialUi's
        // runOnUiThread block.
        activity!!.let {
            amountWarningDialog.show(it.supportFragmentManager,"AmountLimitWarningDialogFragment")
        }
    }
    fun postTempToWait(){
        val url = "$YAMANIAPI/api/Job/SaveStatus_TempToWait?Proj_ID=$projId&returnJSON=true"
        println(url)
        val request = url.urlRequestBuilderForPost()
        // The spinner starts, and FLAG_NOT_TOUCHABLE blocks all touches on the window until
        // endRotationProgress runs from terminateCall or handlePostTempToWait.
        startRotationProgress()
        client.newCall(request)
            .enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    terminateCall(e.message)
                }
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val body : String = response.getResponseBodyString()!!
                    val gson = GsonBuilder().create()
                    // A body that is not a JSON array is shown as the toast text.
                    if (body.startsWith("[")){
                        val result = gson.fromJson(body, Array<ProjectTempToWait>::class.java).toList()
                        handlePostTempToWait(result)
                    }else  terminateCall(body)
                }
            })
    }

    private fun terminateCall(body: String?) {
        activity?.runOnUiThread {
            endRotationProgress()
            // A null failure message shows an empty toast.
            Toast.makeText(activity, body?:"", Toast.LENGTH_SHORT).show()
        }
    }

    private fun handlePostTempToWait(result: List<ProjectTempToWait>) {
        activity?.runOnUiThread {
            endRotationProgress()
            // Collects distinct, non-empty QB_ID values in first-seen order. For example,
            // ["a","","a","b"] becomes ["a","b"].
            val listQBID = (result.map {
                it.QB_ID
            }.filter { it != "" }).toMutableSet().toList()
            val ericUsers = EricUsersHolder.getEricUsersByQbId(listQBID).toMutableList()

            System.out.println("")
            // Only an IllegalArgumentException thrown synchronously by createEricDialog is caught
            // here; the toast text treats it as an empty user list. Failures reported later arrive
            // through onError instead.
            try {
                createEricDialog(ericUsers)
                // This block already runs on the UI thread, so runOnUiThread executes it at once.
                // The refetch therefore starts right after createEricDialog returns, without
                // waiting for the chat dialog result. The success path refetches again through
                // joinEricChat.
                activity?.runOnUiThread {
                    MainActivity.hasAddDialogFromProject = true
                    MainActivity.isForceUpdate = true
                    ProjectManagerActivity.isForceUpdate = true
                    isShowDialog = true
                    clear()
                    fetchProjectData()
                }
            }catch (e:IllegalArgumentException){
                Toast.makeText(activity," Error Message:Users array can't be empty",Toast.LENGTH_SHORT).show()
            }

        }
    }

    private fun createEricDialog(ericUsers : List<EricUser>){
        EricChatHelper.createEricDialogWithCreateProject(ericUsers,projectName,
                object : EricEntityCallback<EricDialog> {
                    // A null dialog is skipped; otherwise its id is stored on the server before
                    // joining.
                    override fun onSuccess(ericDialog: EricDialog?) {
                        activity?.runOnUiThread {
                            ericDialog?.apply {
                                saveEricDialogIdToServer(ericDialog)
                            }
                        }
                    }
                    // Even when chat creation fails, the refresh flags are set and the project is
                    // refetched, so the new status still shows.
                    override fun onError(e: java.lang.Exception?) {
                        e?.printStackTrace()
                        activity?.runOnUiThread {
                            MainActivity.hasAddDialogFromProject = true
                            MainActivity.isForceUpdate = true
                            ProjectManagerActivity.isForceUpdate = true
                            isShowDialog = true
                            clear()
                            fetchProjectData()
                        }
                    }
                })
    }
    fun saveEricDialogIdToServer(chatRoom: EricDialog) {
        // Links the new chat room to the project on the server, keyed by the dialog's id.
        val request = "$YAMANIAPI/api/Job/SaveProj_ChatRoomID?Proj_ID=$projId&ChatRoomID=${chatRoom.id}".urlRequestBuilderForPost()
        client.newCall(request)
            .enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    e.printStackTrace()
                }
                // joinEricChat runs for any HTTP response, whatever its status code; only a
                // transport failure stops it.
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    joinEricChat(chatRoom)
                }
            })
    }

    private fun joinEricChat(chatRoom: EricDialog) {
        activity?.runOnUiThread {
            // The dialog is added locally, then the static refresh flags on both activities are
            // set before the refetch.
            EricDialogHolder
                    .addDialog(chatRoom)
            MainActivity.hasAddDialogFromProject = true
            MainActivity.isForceUpdate = true
            ProjectManagerActivity.isForceUpdate = true
            isShowDialog = true
            clear()
            fetchProjectData()
        }

    }
    /**
     * These are parallel lists: original display names and server file keys, paired by index after
     * splitting on commas.
     */
    private val originAttachedfFiles = mutableListOf<String>()
    private val serverAttachedFiles = mutableListOf<String>()
    fun handleAttachFile(mProjectData:ProjectData) {
        val attFileName_Ori = mProjectData.attFileName_Ori
        if(attFileName_Ori.isNotEmpty()){
            originAttachedfFiles.addAll(attFileName_Ori.split(","))
        }
        val attFileName = mProjectData.attFileName
        if(attFileName.isNotEmpty()){
            serverAttachedFiles.addAll(attFileName.split(","))
        }
        if (originAttachedfFiles.isNotEmpty()) {
            // Rows are added only for indices present in both lists. With 3 names and 2 keys, 2
            // rows appear, yet file_tv still reports 3.
            originAttachedfFiles.forEachIndexed { index, s ->
                if(index<serverAttachedFiles.size){
                    // The file type is the text after the last dot. A name without a dot yields
                    // the whole name.
                    val fileType = s.split(".").last()
                    val fileServerKey = serverAttachedFiles[index]
                    // The URL is fileURL and the key joined as they are, with no separator added.
                    val fileServerUrl = mProjectData.fileURL+fileServerKey
                    groupAdapter.add(AddFileRowDetailInfo(s,fileType,fileServerUrl))
                }
            }
            requireView().file_tv.text = originAttachedfFiles.size.toString() + " " + activity!!.resources.getString(R.string.attacheds)
        }else requireView().file_tv.text = activity!!.resources.getString(R.string.no_attachment).toString()
    }
    private fun startRotationProgress(){
        requireView().proj_info_rotateloading.start()
        // Blocks user input while the Temp-to-Wait request is in flight.
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
    fun endRotationProgress(){
        requireView().proj_info_rotateloading.stop()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
