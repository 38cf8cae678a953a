/*
 * Lets a user write the minutes for one meeting. It downloads the meeting's record and shows the
 * chairman, recorder, regular, temporary and outside attendees with their attendance, plus the
 * record's text and attachments. Attendance picks from popup menus set absent flags in
 * ConfereesParticipant lists. On send or save-draft, formData joins those lists into
 * "company-name-account" strings, and postMeetingRecord uploads them with the text.
 * postSaveFileForMeetingRecord then posts only attachments that are not already on the server, and
 * finishRecord chooses the next screen. UI work after network replies goes through runOnUiThread.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.r0adkll.slidr.Slidr
import com.victor.loading.rotate.RotateLoading
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.HttpFailureHandler
import com.evsavik.apple.evsavik_mis.api.MeetingRecordListEcho
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.StringEcho
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.RecordWarmDialogFragment
import com.evsavik.apple.evsavik_mis.extension.CALLING_FROM
import com.evsavik.apple.evsavik_mis.extension.FILE_TRANSITION
import com.evsavik.apple.evsavik_mis.extension.FROM_CREATE_RECORD
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.MRB_ID
import com.evsavik.apple.evsavik_mis.extension.MRB_RID
import com.evsavik.apple.evsavik_mis.extension.RETURN_TO_DRAFT
import com.evsavik.apple.evsavik_mis.extension.filenameIndex
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.extension.uploadFilesRequest
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.helper.MemberHelper
import com.evsavik.apple.evsavik_mis.model.RecordAddField
import com.evsavik.apple.evsavik_mis.model.RecordAddMember
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingRecord
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddFileActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.DraftFragment
import com.evsavik.apple.evsavik_mis.view.LoadingView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * One PopupMenu listener serves both the attendance menu and the send/save menu, so
 * onMenuItemClick tells them apart by item ID.
 */
class CreateMeetingRecordActivity : BasicActivity(), PopupMenu.OnMenuItemClickListener {

    companion object {

        /**
         * Passes only the meeting ID, so mrb_rid keeps its default "0" until the download reports
         * the record's own RID.
         */
        fun startForResult(activity: Activity, code: Int, mrbId: String) {
            val intent = Intent(activity, CreateMeetingRecordActivity::class.java)
            intent.putExtra(MRB_ID, mrbId)
            activity.startActivityForResult(intent, code)
        }

        /**
         * Used from the draft list: the caller tag is compared with "DraftFragment" in
         * finishRecord, which then returns a result instead of opening MeetingInfoActivity.
         */
        fun startForResult(fragment: DraftFragment, code: Int, mrbId: String, mrbRid: String, tag: String) {
            val intent = Intent(fragment.context, CreateMeetingRecordActivity::class.java)
            intent.putExtra(MRB_ID, mrbId)
            intent.putExtra(MRB_RID, mrbRid)
            intent.putExtra(CALLING_FROM, tag)
            fragment.startActivityForResult(intent, code)
        }

    }

    /**
     * Set only when the intent carries MRB_ID, and fetchMeetingRecord2 reads it in onCreate, so
     * every start must supply that extra or a lateinit access exception follows.
     */
    private lateinit var mrb_id: String
    private val client = ServerApi.evsavikHttpClient
    private val TAG = CreateMeetingRecordActivity::class.java.simpleName

    /**
     * Attachments the user wants on the record: handlAttachFile fills it from the server, and the
     * AddFileActivity result replaces it whole.
     */
    private var attachedFiles: MutableList<FilePrepareUpload> = mutableListOf()
    private var serverFilename = mutableListOf<String>()
    private var oriFilename = mutableListOf<String>()

    /**
     * Server attachments as first loaded; any attachedFiles entry contained here is left out of
     * the upload, so only newly picked files are posted.
     */
    private var filesFromServer = mutableSetOf<FilePrepareUpload>()

    private val REQ_ADD_FILE = 432
    private val REQ_MEMBER = 433

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    private lateinit var completeMenuItem: MenuItem

    /**
     * "0" stands for a record not yet created; a successful save replaces it with the RID the
     * server returns.
     */
    private var mrb_rid: String = "0"
    /**
     * These four values are sent on save; formData and the menu handler fill them right before
     * each post.
     */
    private var Conferee_Absent: String = ""
    private var Temp_Conferee: String = ""
    private var MeetingContext: String = ""
    private var SaveStatus: String = ""

    private var callingFrom: String = ""

    /**
     * Names of regular conferees, then of members added here; empty when the record has none.
     */
    var conferees: MutableList<String>? = mutableListOf()
    var conferee_Absent: List<String>? = null
    var outside_Absent: List<String>? = null
    var tempConfereesTemp: List<String>? = null

    /**
     * Index 0 is the chairman, 1 the recorder, then the conferees in server order, then members
     * added in this session; the entries marked absent become Conferee_Absent.
     */
    val confrereesContainer = mutableListOf<ConfereesParticipant>()
    /**
     * Holds the temporary conferees from the server plus members added here; formData sends all of
     * them as Temp_Conferee whatever their absent flag.
     */
    val tempConfereesParticipant = mutableListOf<ConfereesParticipant>()
    val outsideConferees = mutableListOf<ConfereesParticipant>()

    /**
     * updateUi sets these to 0 and 1; setSelectedViewText skips the update while either is -1 or
     * outside the container.
     */
    var chairmanIndex = -1
    var recorderIndex = -1
    /**
     * Counts the outside-attendee rows added to the adapter; setSelectedViewText uses it to offset
     * member positions.
     */
    var outsideCount = 0
    private val CHAIRMAN = "chairman"
    private val RECORDER = "recorder"
    val MEMBER = "member"

    /**
     * Role the open attendance menu applies to; the host and recorder buttons set it, and each
     * pick clears it.
     */
    var selectedCharactor = ""
    var memberPosition = -1
    private var selectedView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_meeting_record)
        Slidr.attach(this)

        // Each extra replaces its default only when present, so a missing MRB_RID leaves "0" and a
        // missing tag leaves "".
        intent?.getStringExtra(MRB_ID)?.let { mrb_id = it }
        intent?.getStringExtra(MRB_RID)?.let { mrb_rid = it }
        intent?.getStringExtra(CALLING_FROM)?.let { callingFrom = it }

        groupAdapter = GroupAdapter()
        initialAppBar()


        fetchMeetingRecord2()

    }

    /**
     * Uses the first record of the reply, and `first()` throws on an empty array. A 400 response
     * is dropped silently, while other errors are shown as a toast through HttpFailureHandler.
     */
    private fun fetchMeetingRecord2() {
        HttpApiGun.downloadMeetingRecord(mrb_id, object : MeetingRecordListEcho() {
            override fun onSuccess(body: Array<MeetingRecord>) {
                val meetingRecord = body.first()
                // Adopts the server's RID so a later save updates this record instead of creating
                // one.
                mrb_rid = meetingRecord.MRB_RID
                initialUi(meetingRecord)
            }

            override fun onError(call: Call, error: Any) {
                if ((error as? Response)?.code == 400) return
                this@CreateMeetingRecordActivity.showLongToast(this@CreateMeetingRecordActivity, HttpFailureHandler().parse(error))
            }


        })
    }


    /**
     * Sends the record as query parameters straight through OkHttp, with newlines turned into a
     * literal backslash-n. The reply is a quoted RID that is unwrapped before the files are
     * uploaded.
     */
    private fun postMeetingMinutes() {
        val mtReplace = MeetingContext.replace("\n", "\\n")
        val request = urlRequestBuilderForPost("$YAMANIAPI/api/Meeting/SaveRecordData?" +
                "MRB_ID=$mrb_id&" +
                "MRB_RID=$mrb_rid&" +
                "Conferee_Absent=$Conferee_Absent&" +
                "Temp_Conferee=$Temp_Conferee&" +
                "MeetingContext=$mtReplace&" +
                "SaveStatus=$SaveStatus")


        // 會議紀錄資料上傳開始
        val loading = findViewById<RotateLoading>(R.id.rotate_loading)
        LoadingView.start(loading)

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                LoadingView.stop()
                ServerApi.handleApiFailure(this@CreateMeetingRecordActivity, 500, e)
            }

            override fun onResponse(call: Call, response: Response) {
                // element of return list 前後一定帶有 ""
                LoadingView.stop()
                response.getResponseBodyString()!!.let { receivedString ->
                    val mrb_rid = receivedString.run {
                        // Drops the first and last characters, the quotes; for example a body of
                        // "\"57\"" becomes 57.
                        return@run this.substring(1, this.length - 1)
                    }

                    if(response.code != 200){
                        ServerApi.handleApiFailure(this@CreateMeetingRecordActivity, 500, response.message)
                    }
                    postSaveFileForMeetingRecord(mrb_rid)
                }

            }
        })
    }

    /**
     * Newlines become the "||Enter||" marker, which updateUi turns back into newlines on load, and
     * single quotes become double quotes. On success the returned body becomes mrb_rid. On error,
     * the failure is shown and the screen stays open.
     */
    private fun postMeetingRecord() {
        val mtReplace = MeetingContext.replace("\n", "||Enter||").replace("'", "\"")
        // 會議紀錄資料上傳開始
        val loading = findViewById<RotateLoading>(R.id.rotate_loading)
        LoadingView.start(loading)


        HttpApiGun.uploadMeetingRecord(mrb_id, mrb_rid, Conferee_Absent, Temp_Conferee, mtReplace, SaveStatus, object : StringEcho() {
            override fun onSuccess(body: String) {
                LoadingView.stop()
                mrb_rid = body
                postSaveFileForMeetingRecord(mrb_rid)
            }

            override fun onError(call: Call, error: Any) {
                LoadingView.stop()
                this@CreateMeetingRecordActivity.showLongToast(this@CreateMeetingRecordActivity, HttpFailureHandler().parse(error))
            }


        })
    }

    // 上傳會議紀錄附加檔案
    private fun postSaveFileForMeetingRecord(receivedMrbRid: String) {
        val url = "$YAMANIAPI/api/Meeting/SaveFile_MeetingRecord?MRB_ID=$mrb_id&MRB_RID=$receivedMrbRid"
        // Example: the server had a.pdf and the user added b.jpg, so attachedFiles holds both,
        // filesFromServer holds a.pdf, and only b.jpg is posted.
        val filesForPost = mutableListOf<FilePrepareUpload>().apply {
            attachedFiles.forEach { prepareUpload ->
                if (!filesFromServer.contains(prepareUpload)) {
                    add(prepareUpload)
                }
            }
        }


        // With nothing new to send, the save is complete and finishRecord runs at once.
        if (filesForPost.size > 0) {
            // 附加檔案上傳開始
            val loading = findViewById<RotateLoading>(R.id.rotate_loading)
            LoadingView.start(loading)

            val request = uploadFilesRequest(url, filesForPost)
            client.newCall(request).enqueue(object : Callback {
                // A transport failure only stops the spinner; the screen stays open.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    LoadingView.stop()
                }

                override fun onResponse(call: Call, response: Response) {
                    LoadingView.stop()
                    response.getResponseBodyString()

                    if (!response.isSuccessful) {
                        ServerApi.handleApiFailure(this@CreateMeetingRecordActivity, response.code, response.message)
                        return
                    }

                    if (filesForPost.size == 0) {
                        finishRecord()
                    } else {
                        // repost
                        attachedFiles.clear()
                        attachedFiles.addAll(filesForPost)
                        filesFromServer.addAll(filesForPost)
                        postSaveFileForMeetingRecord(receivedMrbRid)
                    }


                }
            })
        } else {
            // finish
            finishRecord()
        }
    }

    /**
     * Clears the MemberHelper picks, then routes by isSave, which the menu handler set before
     * posting. A sent record opens MeetingInfoActivity with both IDs. A draft from DraftFragment
     * returns RESULT_OK with RETURN_TO_DRAFT. Any other draft opens MeetingInfoActivity with only
     * MRB_ID.
     */
    private fun finishRecord() {

        runOnUiThread {
            MemberHelper.clear()

            if (isSave) {
                val intent = Intent(this, MeetingInfoActivity::class.java)
                intent.putExtra(MRB_ID, mrb_id)
                intent.putExtra(MRB_RID, mrb_rid)
                intent.putExtra(FROM_CREATE_RECORD, true)
                startActivity(intent)
                finish()
            } else {


                if (callingFrom == "DraftFragment") {
                    val intent = Intent().putExtra(MRB_ID, mrb_id)
                    intent.putExtra(RETURN_TO_DRAFT, true)
                    setResult(Activity.RESULT_OK, intent)
                    finish()


                } else{
                    val intent = Intent(this, MeetingInfoActivity::class.java)
                    intent.putExtra(MRB_ID, mrb_id)
                    intent.putExtra(FROM_CREATE_RECORD, true)
                    startActivity(intent)
                    finish()

                }

            }

        }


    }

    private fun initialUi(meetingRecord: MeetingRecord) {

        runOnUiThread {
            updateUi(meetingRecord)
        }
    }

    /**
     * Builds the whole screen from one record and expects the participant lists to start empty,
     * since the chairman and recorder are placed at fixed indexes 0 and 1.
     */
    private fun updateUi(meetingRecord: MeetingRecord) {

        // Server status, "Temp" or "Save"; showCompletePopupMenu picks its menu from it, while
        // isSave holds this session's own choice.
        isSaved = meetingRecord.saveStatus  // Temp or Save

        // if Save setup different title
        if (meetingRecord.saveStatus == "Save") {
            findViewById<AppCompatTextView>(R.id.tvTitle).text = resources.getString(R.string.meeting_minutes_modify)
        }
        // The stored text marks line breaks in several ways; each marker is turned back into a
        // newline for editing, and "||Enter||" is the one postMeetingRecord writes.
        findViewById<EditText>(R.id.content_et2).setText(meetingRecord.meetingContext.
                replace("&#x0D;", "\n").
                replace("\t\t\t\t,", "\n\n").
                replace("||Enter||", "\n"))


        // Absent entries are "company-name-account"; only the name part is kept for matching, so
        // "A-Lee-u1" becomes "Lee". Every entry must contain a dash, because index 1 is read.
        if (meetingRecord.conferee_Absent.isNotEmpty()) {
            conferee_Absent = meetingRecord.conferee_Absent.split(",")
                .filter { it.isNotEmpty() }
                .map { it.split("-")[1] }
                .toMutableList()

        }


        val recordRecyclerView = findViewById<RecyclerView>(R.id.record_member_recycler)
        recordRecyclerView.adapter = groupAdapter


        val hostTv = findViewById<TextView>(R.id.host_tv)
        hostTv.text = meetingRecord.meeting_Chairman_Name
        var chairman_absent = false
        chairmanIndex = 0
        // Attendance is matched by name alone, so any absent entry with the chairman's name marks
        // the chairman absent and relabels the button.
        conferee_Absent?.forEach { absent ->
            if (meetingRecord.meeting_Chairman_Name == absent) {
                findViewById<Button>(R.id.host_btn).text = resources.getString(R.string.not_participated)
                chairman_absent = true
            }
        }
        val chairman = ConfereesParticipant(
            meetingRecord.meeting_Chairman_Company,
            meetingRecord.meeting_Chairman_Name,
            meetingRecord.meeting_Chairman_Account, chairman_absent
        )
        confrereesContainer.add(chairman)


        val recorderTv = findViewById<TextView>(R.id.recorder_tv)
        recorderTv.text = meetingRecord.meeting_Recorder_Name
        var recorder_absent = false
        recorderIndex = 1
        conferee_Absent?.forEach { absent ->
            if (meetingRecord.meeting_Recorder_Name == absent) {
                findViewById<Button>(R.id.recorder_btn).text = resources.getString(R.string.not_participated)
                recorder_absent = true
            }
        }
        val recorder = ConfereesParticipant(
            meetingRecord.meeting_Recorder_Company,
            meetingRecord.meeting_Recorder_Name,
            meetingRecord.meeting_Recorder_Account, recorder_absent
        )
        confrereesContainer.add(recorder)


        // The menu shows before the role is set, but the pick arrives in a later callback, so
        // setSelectedViewText already sees the role.
        findViewById<Button>(R.id.host_btn).setOnClickListener {
            showPopupMenu(it)
            selectedCharactor = CHAIRMAN
        }
        findViewById<Button>(R.id.recorder_btn).setOnClickListener {
            showPopupMenu(it)
            selectedCharactor = RECORDER
        }


        // for conferee
        if (meetingRecord.conferee.isNotEmpty()) {
            // Each entry is split on dashes into company, name and account, which become the
            // participant's three fields.
            meetingRecord.conferee.split(",")
                .filter { it.isNotEmpty() }
                .forEach { p ->
                    val confereesParticipant = p.split("-")
                    val c = ConfereesParticipant(confereesParticipant[0], confereesParticipant[1], confereesParticipant[2], false)
                    confrereesContainer.add(c)
                }
            Log.d(TAG, confrereesContainer.toString())

            conferees = meetingRecord.conferee.split(",")
                .filter { it.isNotEmpty() }
                .map { p ->
                    p.split("-")[1]
                }.toMutableList()

            // The container offset is index+2 because the chairman and recorder fill slots 0 and
            // 1; a match for the second conferee sets container[3].absent.
            conferees?.forEachIndexed { index, p ->
                var absent = false
                conferee_Absent?.apply {
                    if (this.isNotEmpty()) {
                        this.forEach { conf ->
                            if (p == conf) {
                                confrereesContainer[index+2].absent = true
                                absent = true
                            }
                        }
                    }
                }
                // Adapter rows come in this order: regular conferees, then temporary, then outside
                // attendees, with RecordAddField last.
                RecordAddMember(p, this).also {
                    if (absent) {
                        it.updateStatue(resources.getString(R.string.not_participated))
                    }
                    groupAdapter.add(it)
                }

            }

        }

        // for temporary_conferee
        if (meetingRecord.temporary_Conferee.isNotEmpty()) {
            // Temporary conferees live only in tempConfereesParticipant, so the index used below
            // maps to it directly with no offset.
            meetingRecord.temporary_Conferee.split(",")
                .filter { it.isNotEmpty() }
                .forEach { p ->
                    val confereesParticipant = p.split("-")
                    val d = ConfereesParticipant(confereesParticipant[0], confereesParticipant[1], confereesParticipant[2], false)
                    tempConfereesParticipant.add(d)
                }
            Log.d(TAG, tempConfereesParticipant.toString())

            tempConfereesTemp = meetingRecord.temporary_Conferee.split(",")
                .filter { it.isNotEmpty() }
                .map { p ->
                    p.split("-")[1]
                }.toMutableList()


            tempConfereesTemp?.forEachIndexed { index, p ->
                var absent = false
                conferee_Absent?.apply {
                    if (this.isNotEmpty()) {
                        this.forEach { conf ->
                            if (p == conf) {
                                tempConfereesParticipant[index].absent = true
                                absent = true
                            }
                        }
                    }
                }

                RecordAddMember(p, this).also {
                    if (absent) {
                        it.updateStatue(resources.getString(R.string.not_participated))
                    }
                    groupAdapter.add(it)
                }
            }

        }

        // for outside
        if (meetingRecord.conferee_Outside.isNotEmpty()) {

            // Outside attendees are bare names with empty company and account, never marked
            // absent, and their rows show an empty status.
            meetingRecord.conferee_Outside.split(",")
                .filter { it.isNotEmpty() }
                .forEach { p ->
                    val outsideConferee = ConfereesParticipant("", p, "", false)
                    outsideConferees.add(outsideConferee)
                }
            Log.d(TAG, outsideConferees.toString())

            outside_Absent = meetingRecord.conferee_Outside.split(",")
                .filter { it.isNotEmpty() }
                .toMutableList()

            outside_Absent?.forEach { p ->
                RecordAddMember(p, this).also {

                    it.updateStatue("")
                    groupAdapter.add(it)
                    outsideCount++
                }
            }

        }


        // RecordAddField must stay the last row: onActivityResult removes the last item and adds
        // this field back after appending new members.
        groupAdapter.add(RecordAddField())

        // Opens the file picker with a copy of the current attachments; the REQ_ADD_FILE result
        // replaces attachedFiles.
        findViewById<TextView>(R.id.file_tv).setOnClickListener {
            // go update file
            AddFileActivity.startForResult(true, this, REQ_ADD_FILE, ArrayList(attachedFiles))
        }

        // Only the trailing RecordAddField row reacts to clicks, opening member selection with
        // REQ_MEMBER.
        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is RecordAddField) {
                AddMeetingMemberMainActivity.startForResult(this, REQ_MEMBER, AddMeetingMemberMainActivity.TYPE_OF_MEMBER)
            }
        }

        // Attachment parsing runs last, after all participant rows are in place.
        handlAttachFile(meetingRecord)


    }

    /**
     * A cancelled or failed result is ignored for both request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return

        } else if (requestCode == REQ_ADD_FILE) {

            // The result must carry an ArrayList of FilePrepareUpload under FILE_TRANSITION; a
            // missing extra fails the non-null cast.
            attachedFiles = (data?.getSerializableExtra(FILE_TRANSITION) as ArrayList<FilePrepareUpload>).toMutableList()
            if (attachedFiles.isEmpty()) {
                findViewById<TextView>(R.id.file_tv).text = resources.getString(R.string.add_attached)
            } else {
                // Shows a count, for example three files gives "3" followed by the attacheds
                // string.
                findViewById<TextView>(R.id.file_tv).text = attachedFiles.size.toString() + resources.getString(R.string.attacheds)
            }

        } else if (requestCode == REQ_MEMBER) {

            // conferee
            // get current member for add
            val memberFromMemberHelper = MemberHelper.getMembers()

            // MemberHelper returns every picked member; only those whose name is not already in
            // conferees count as new.
            val tempConferees = memberFromMemberHelper.map { con ->
                if (conferees?.indexOf(con.user_Name) == -1) {
                    con.user_Name
                } else {
                    null
                }
            }.filterNotNull()

            // keep ConfereesParticipant member data for post
            memberFromMemberHelper.forEach { con ->
                if (conferees?.indexOf(con.user_Name) == -1) {
                    // Each new member goes into both lists: the container holds their absent flag,
                    // and the temporary list sends them as Temp_Conferee.
                    confrereesContainer.add(ConfereesParticipant(con.company, con.user_Name, con.user_Account, false))
                    tempConfereesParticipant.add(ConfereesParticipant(con.company, con.user_Name, con.user_Account, false))
                }
            }

            Log.d(TAG, tempConferees.toString())

            // add member
            if (tempConferees.isNotEmpty()) {
                // remove add member view
                groupAdapter.removeGroup(groupAdapter.itemCount - 1)
                // After the trailing add-field row is removed, the new names are appended and the
                // field is re-added so it stays last.
                tempConferees.forEach {
                    groupAdapter.add(RecordAddMember(it, this))
                    // Adding each name to conferees keeps a later return from MemberHelper from
                    // adding the same person twice.
                    conferees?.add(it)

                }
                groupAdapter.add(RecordAddField())
            }

        }
    }

    /**
     * Replaces the standard title with the custom abs_layout bar, whose tvTitle updateUi later
     * switches for records already saved.
     */
    private fun initialAppBar() {
        supportActionBar?.apply {
            displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            elevation = 0f
        }
        findViewById<AppCompatTextView>(R.id.tvTitle).text = resources.getString(R.string.create_meeting_record)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        // Kept for later access; the send/save choices themselves come from a popup anchored on
        // this item's view.
        completeMenuItem = menu.findItem(R.id.task_complete)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home goes through onBackPressed, so it shows the warning dialog instead of closing the
     * screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.task_complete -> {
                val view = findViewById<View>(R.id.task_complete)
                showCompletePopupMenu(view)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back never closes the screen directly; RecordWarmDialogFragment is shown instead.
     */
    override fun onBackPressed() {
        RecordWarmDialogFragment().show(supportFragmentManager, "RecordWarmDialogFragment")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    /**
     * Shared by the role buttons and member rows; the default position -1 marks a role button. The
     * view and position are stored for setSelectedViewText.
     */
    fun showPopupMenu(view: View, position: Int = -1) {
        PopupMenu(this, view).also {
            it.setOnMenuItemClickListener(this)
            it.menuInflater.inflate(R.menu.participant_menu, it.menu)

            selectedView = view
            memberPosition = position
            it.show()
        }
    }

    /**
     * A record the server already holds as "Save" gets meeting_record_send_menu_2; otherwise
     * meeting_record_send_menu is used.
     */
    fun showCompletePopupMenu(view: View) {
        PopupMenu(this@CreateMeetingRecordActivity, view).also {
            it.setOnMenuItemClickListener(this@CreateMeetingRecordActivity)
            val inflater = it.menuInflater
            if (isSaved == "Save") {
                inflater.inflate(R.menu.meeting_record_send_menu_2, it.menu)

            } else {

                inflater.inflate(R.menu.meeting_record_send_menu, it.menu)
            }
            it.show()
        }
    }

    /**
     * Attendance items relabel the chosen button and update its absent flag. Send and save items
     * set SaveStatus and isSave, read the editor text, then call formData before
     * postMeetingRecord, which needs the strings formData builds.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.participant -> {
                setSelectedViewText(resources.getString(R.string.participated))
                return true
            }
            R.id.not_participant -> {
                setSelectedViewText(resources.getString(R.string.not_participated))
                return true
            }
            R.id.send_meeting_minutes -> {
                // Save = true
                SaveStatus = "Save"
                isSave = true
                MeetingContext = findViewById<EditText>(R.id.content_et2).text.toString()
                // put api
                formData()
                postMeetingRecord()
            }
            R.id.save_draft -> {

                SaveStatus = "Temp"
                isSave = false

                MeetingContext = findViewById<EditText>(R.id.content_et2).text.toString()
                // put api
                formData()
                postMeetingRecord()

            }
            R.id.send_meeting_minutes_2 -> {
                SaveStatus = "Save"
                isSave = true
                MeetingContext = findViewById<EditText>(R.id.content_et2).text.toString()
                // put api
                formData()
                postMeetingRecord()

            }

        }
        return false
    }

    private var isSaved = ""

    private var isSave = true

    /**
     * Example: a container of [A-Chen-c1 absent, B-Lin-l1 present] gives Conferee_Absent
     * "A-Chen-c1". Temp_Conferee joins every temporary participant.
     */
    private fun formData() {
        // absent list from confrereesContainer and tempConfereesParticipant, temporary list from tempConfereesParticipant

        Log.d(TAG, confrereesContainer.toString())
        Log.d(TAG, "temp: $tempConfereesParticipant")

        val namesMapToIdCompany = (confrereesContainer + tempConfereesParticipant).filter{
            it.absent
        }.map { con ->
            con.company + "-" + con.name + "-" + con.account
        }

        Conferee_Absent = namesMapToIdCompany.joinToString(",")


        Temp_Conferee = tempConfereesParticipant.map { con ->
            con.company + "-" + con.name + "-" + con.account
        }.joinToString(",")

        Log.d(TAG, Conferee_Absent)
        Log.d(TAG, Temp_Conferee)

    }

    /**
     * The absent flag becomes true only when the chosen text equals the not_participated string.
     * Afterwards the view, role and position are reset so the next pick starts clean.
     */
    private fun setSelectedViewText(text: String) {
        selectedView?.let {
            (it as Button).text = text

        }

        selectedCharactor.let {
            if (selectedCharactor == CHAIRMAN) {
                if (chairmanIndex != -1 && chairmanIndex < confrereesContainer.size)
                    confrereesContainer[chairmanIndex].absent = (text == resources.getString(R.string.not_participated))
            } else if (selectedCharactor == RECORDER) {
                if (recorderIndex != -1 && recorderIndex < confrereesContainer.size)
                    confrereesContainer[recorderIndex].absent = (text == resources.getString(R.string.not_participated))
            } else if (selectedCharactor == MEMBER) {
                val tempCount = tempConfereesTemp?.size ?: 0
                val regularCount = (conferees?.size ?: 0) - (tempConfereesParticipant.size - tempCount)
                val isAbsent = (text == resources.getString(R.string.not_participated))
                if (memberPosition < regularCount) {
                    confrereesContainer[memberPosition + 2].absent = isAbsent
                } else if (memberPosition < regularCount + tempCount) {
                    tempConfereesParticipant[memberPosition - regularCount].absent = isAbsent
                } else if (memberPosition >= regularCount + tempCount + outsideCount) {
                    // +2 for 主持人,記錄人
                    confrereesContainer[memberPosition + 2 - tempCount - outsideCount].absent = isAbsent
                }

            }
        }

        // reset
        selectedView = null
        selectedCharactor = ""
        memberPosition = -1
    }

    /**
     * A data class, so participants compare and print by their fields; absent is var so attendance
     * picks can flip it in place.
     */
    data class ConfereesParticipant(
        val company: String,
        val name: String,
        val account: String,
        var absent: Boolean = false
    )

    /**
     * The original and server names come as two comma lists paired by position, and names past the
     * shorter list are skipped. For example, "a.pdf,b.doc" with "x1" maps only a.pdf to x1. Each
     * pair is added to both attachedFiles and filesFromServer so it is not uploaded again.
     */
    private fun handlAttachFile(it: MeetingRecord) {
        oriFilename.clear()
        serverFilename.clear()
        attachedFiles.clear()
        if (it.attFileName_Ori.isNotEmpty()) {
            oriFilename.addAll(it.attFileName_Ori.split(","))
        }
        if (it.attFileName.isNotEmpty()) {
            serverFilename.addAll(it.attFileName.split(","))
        }
        if (oriFilename.isNotEmpty()) {
            oriFilename.forEachIndexed { index, name ->
                if (index < serverFilename.size) {
                    filenameIndex[name] = serverFilename[index]
                }
            }
        }
        Log.d(TAG, filenameIndex.toString())

        if (oriFilename.isNotEmpty()) {
            oriFilename.forEachIndexed { index, name ->
                if (index < serverFilename.size) {
                    val ext = name.split(".").last()
                    val service = serverFilename[index]
                    // A file's download URL is the record's fileURL followed by its server name.
                    val url = it.fileURL + service
                    attachedFiles.add(FilePrepareUpload(null, name, url))
                    filesFromServer.add(FilePrepareUpload(null, name, url))
                }
            }
            findViewById<TextView>(R.id.file_tv).text = oriFilename.size.toString() + resources.getString(R.string.attacheds)
        } else {
            findViewById<TextView>(R.id.file_tv).text = resources.getString(R.string.no_attachment)
        }
    }

}
