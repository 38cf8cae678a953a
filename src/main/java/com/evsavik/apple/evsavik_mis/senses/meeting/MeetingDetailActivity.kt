/*
 * Collects and submits a meeting-room booking: subject, purpose, date, time slot, up to five
 * rooms, chairman, recorder, attendees, related project and attached files. When it is opened with
 * a MeetingData, every field is prefilled and the booking's MRB_ID is sent instead of "0".
 * Purposes and rooms load over OkHttp on background threads and are applied through runOnUiThread.
 * Child screens and dialogs report back through onActivityResult, the picker and time callbacks,
 * and the shared MemberHelper holder. Every change re-runs checkSubmitable to enable the complete
 * menu item. Submitting posts all fields to SaveBookingData, uploads files not yet on the server,
 * then returns to MainActivity.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.victor.loading.rotate.RotateLoading
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook._addContentActivity
import com.evsavik.apple.evsavik_mis.Brook._currentActivity
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.MeetingRoomPicker
import com.evsavik.apple.evsavik_mis.dialog.MeetingTimePickerFragment
import com.evsavik.apple.evsavik_mis.dialog.RecordWarmDialogFragment
import com.evsavik.apple.evsavik_mis.extension.ADD_MEETING_ROOM
import com.evsavik.apple.evsavik_mis.extension.EDIT_MEETING
import com.evsavik.apple.evsavik_mis.extension.FILE_TRANSITION
import com.evsavik.apple.evsavik_mis.extension.FROM_BOOKING_MEETING
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.INTRODUCE_MEETING_ROOM
import com.evsavik.apple.evsavik_mis.extension.ROOMS
import com.evsavik.apple.evsavik_mis.extension.ROOM_POSITION
import com.evsavik.apple.evsavik_mis.extension.RELATED_PROJECT
import com.evsavik.apple.evsavik_mis.extension.SELECTED_DATE
import com.evsavik.apple.evsavik_mis.extension.SELECTED_MEETING_ROOM
import com.evsavik.apple.evsavik_mis.extension.START_TIME_FROM_CURRENT
import com.evsavik.apple.evsavik_mis.extension.UPDATE_MEETING_ROOM
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.filenameIndex
import com.evsavik.apple.evsavik_mis.extension.getBookDateCalendar
import com.evsavik.apple.evsavik_mis.extension.getBookDateString
import com.evsavik.apple.evsavik_mis.extension.getDateReadalbeStringByCalendarFullName
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isNumeric
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.extension.uploadFilesRequest
import com.evsavik.apple.evsavik_mis.helper.MemberHelper
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetail
import com.evsavik.apple.evsavik_mis.model.AddFileRowDetailInfo
import com.evsavik.apple.evsavik_mis.model.AddMeetingRoomItem
import com.evsavik.apple.evsavik_mis.model.AddMeetingRoomRoomNumberItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingRoom
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectList
import com.evsavik.apple.evsavik_mis.model.data.evsavik.PurposeModel
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddFileActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import java.io.IOException
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Implements the room picker callbacks (add, update, delete, view) and the time picker callback,
 * so those dialogs write straight into this screen's state.
 */
class MeetingDetailActivity : BasicActivity(),
    MeetingRoomPicker.HandleMeetingRoom, MeetingTimePickerFragment.MeetingTimePickerListener {

    private val TAG: String = MeetingDetailActivity::class.java.simpleName

    /**
     * Set only by updateAllRooms after the room fetch; reading it earlier throws, which is why the
     * room buttons stay disabled or guarded until then.
     */
    lateinit var allRooms: List<MeetingRoom>

    private var project: ProjectList? = null
    private var completeMenuItem: MenuItem? = null

    private lateinit var purposePopupMenu: PopupMenu

    /**
     * Shared by all four requests on this screen: purposes, rooms, booking save and file upload.
     */
    private var client: OkHttpClient = ServerApi.getEvsavikHttpClient()
    /**
     * selectedRooms holds MR_NO values and selectedCompany holds company names, both inserted at
     * index 0 so they follow the adapter's row positions for rooms added through onAddNewRoom.
     */
    private var selectedRooms: MutableList<String> = ArrayList()
    private var selectedCompany: MutableList<String> = ArrayList()
    /**
     * MeetingRoom objects behind the selection; their MR_ID values are joined into meetingRoomId.
     */
    private var selectedMeetingRooms: MutableList<MeetingRoom> = ArrayList()

    private lateinit var addMeetingRoomGoupeAdapter: GroupAdapter<ViewHolder>
    private lateinit var attachedAdapter: GroupAdapter<ViewHolder>
    private lateinit var calendar: Calendar
    private var startTime: Calendar? = null
    private var endTime: Calendar? = null

    /**
     * Turned on only when the intent carries EDIT_MEETING; it decides whether setUpEditMode,
     * updateAllRooms and onCreateOptionsMenu prefill and re-check fields.
     */
    private var isEditMode : Boolean = false
    private var meetingData: MeetingData? = null
    /**
     * Files currently shown as attached, both new local picks and entries rebuilt from the server;
     * AddFileActivity receives and returns this list.
     */
    private var uploadFiles : MutableList<FilePrepareUpload> = mutableListOf()
    private var originAttachedfFiles : MutableList<String> = mutableListOf()
    /**
     * Parallel to originAttachedfFiles by index: entry i here is the server-side name of original
     * name i.
     */
    private var serverAttachedFiles : MutableList<String> = mutableListOf()
    /**
     * Entries already on the server; upLoadFileToServer sends only uploadFiles entries not
     * contained here.
     */
    private var filesFromServer : MutableSet<FilePrepareUpload> = mutableSetOf()

    /**
     * hostName and recorderName mirror the chosen names for display; checkSubmitable reads
     * recorderName and chairmanName.
     */
    private var hostName: String = ""
    private var recorderName: String = ""
    private var membersNames: String = ""

    //params for api
    private var mrbId: String = "0"
    /**
     * Comma-joined MR_ID values of selectedMeetingRooms, for example rooms with ids 3 and 7 give
     * "3,7"; empty means no room and blocks submission.
     */
    private var meetingRoomId: String = ""
    /**
     * purposeNo is the English purpose text (purposeEn, or the chosen title outside the Chinese
     * locale); the value "Meeting" is what shows the related-project row.
     */
    private var purposeNo: String = ""
    private var purpose: String = ""
    private var startDate: String = ""
    private var startTimeParam: String = ""
    private var endTimeParam: String = ""
    private var chairmanAccount: String = ""
    private var chairmanName: String = ""
    private var chairmanCompany: String = ""
    private var recordAccount: String = ""
    private var recordName: String = ""
    private var recordCompany: String = ""
    private var conferee: String = ""
    private var confereeOutsite: String = ""
    private var meetingSubject: String = ""
    /**
     * "0" stands for no related project; it is reset to "0" whenever the purpose is not "Meeting".
     */
    private var projId: String = "0"

    private var purposeList : MutableList<String> = mutableListOf()
    /**
     * Maps each purposeTxt to its purposeEn, filled by updatePurposeList and read both to build
     * the popup menu and to turn a Chinese selection into purposeNo.
     */
    private var purposesModelMap : MutableMap<String, String> = mutableMapOf()

    private var setTimeFromStart: Boolean = true

    /**
     * Read from the "type" extra; when it equals "add", onDestroy also finishes the activities
     * held in _currentActivity and _addContentActivity.
     */
    private var _type: String = ""

    /**
     * Request codes passed to child screens and matched in onActivityResult to tell their results
     * apart.
     */
    companion object {
        val REQ_DATE = 705
        val REQ_PROJECT = 706
        val REQ_CHAIRMAN = 707
        val REQ_RECORD = 708
        val REQ_OTHER_MEMBER = 709
        val REQ_FILE = 710

        /**
         * Starts this screen with the booking under EDIT_MEETING, which onCreate turns into edit
         * mode; the caller gets the result under the given code.
         */
        fun startForResult(activity: Activity, code: Int, meetingData: MeetingData) {
            val i = Intent(activity, MeetingDetailActivity::class.java)
            i.putExtra(EDIT_MEETING, meetingData)
            activity.startActivityForResult(i, code)
        }
    }

    /**
     * Refuses the room when the adapter already has more than five items or the room or company is
     * already chosen; otherwise inserts it at the top and recomputes meetingRoomId.
     */
    override fun onAddNewRoom(company: String, roomName: String) {
        // The count includes the trailing add row, so with five rooms the count is 6 and a sixth
        // room is refused; with four rooms the count is 5 and one more is allowed.
        if (addMeetingRoomGoupeAdapter.itemCount > 5) {
            Toast.makeText(
                this,
                "${resources.getString(R.string.meeting_room_limit_warning)}",
                Toast.LENGTH_SHORT
            ).show()
        } else if (selectedRooms.contains(roomName) || selectedCompany.contains(company)) {
            Toast.makeText(
                this,
                R.string.meeting_room_warning,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // Inserting at 0 keeps the AddMeetingRoomItem row last, so row positions of rooms stay
            // equal to their indices in selectedRooms, selectedCompany and selectedMeetingRooms.
            addMeetingRoomGoupeAdapter.add(
                0,
                AddMeetingRoomRoomNumberItem(company, roomName)
            )
            selectedRooms.add(0, roomName)
            selectedCompany.add(0, company)

            // Takes the last room whose MR_NO matches; the !! below throws if the picked MR_NO is
            // not in allRooms.
            val room = allRooms.findLast { it.MR_NO == roomName }

            selectedMeetingRooms.add(0, room!!)

            Log.d(TAG, "$selectedRooms")
            // Recomputed on every change, so the submitted MR_ID list always follows
            // selectedMeetingRooms.
            meetingRoomId = selectedMeetingRooms.map { it.MR_ID }.joinToString(",")
            completeMenuItem?.setEnabled(checkSubmitable())
        }

    }

    /**
     * Replaces the room at the picker's row index in place: updates the row item, swaps the
     * entries in both name lists, then inserts the new MeetingRoom and removes the old one that
     * the insert pushed to index + 1.
     */
    override fun onUpdateSelectedRoom(company: String, roomName: String, index: Int) {
        val item: AddMeetingRoomRoomNumberItem =
            addMeetingRoomGoupeAdapter.getItem(index) as AddMeetingRoomRoomNumberItem
        item.companyName = company
        item.roomNumber = roomName
        addMeetingRoomGoupeAdapter.notifyDataSetChanged()
        // Removing then re-adding at the same index keeps the list size and order unchanged; for
        // example index 1 in [A, B, C] becomes [A, X, C].
        selectedRooms.removeAt(index)
        // Skips the company removal when selectedCompany is empty.
        if (selectedCompany.size > 0)
            selectedCompany.removeAt(index)
        selectedRooms.add(index, roomName)
        selectedCompany.add(index, company)
        val room = allRooms.findLast { it.MR_NO == roomName }

        selectedMeetingRooms.add(index, room!!)
        selectedMeetingRooms.removeAt(index + 1)
        meetingRoomId = selectedMeetingRooms.map { it.MR_ID }.joinToString(",")
    }

    /**
     * Removes the row and its entries from the room lists by position, ignoring an index outside
     * the adapter's range, and disables submission once no room remains.
     */
    override fun onDeleteSelectedRoom(index: Int) {
        Log.d(TAG, "deleted room $index")
        // The upper bound is the adapter count, which includes the add row, so the last valid room
        // index is itemCount - 2.
        if (index >= 0 && index < addMeetingRoomGoupeAdapter.itemCount) {
            addMeetingRoomGoupeAdapter.removeGroup(index)
            selectedRooms.removeAt(index)
            if (selectedCompany.size > 0)
                selectedCompany.removeAt(index)
            selectedMeetingRooms.removeAt(index)
            Log.d(TAG, "$selectedRooms")
            meetingRoomId = selectedMeetingRooms.map { it.MR_ID }.joinToString(",")
        } else {
            Log.d(TAG, "out of array range")
        }
        // Only disables here; a non-empty list does not re-enable, since other fields may still be
        // missing.
        if (selectedRooms.isEmpty()) {
            completeMenuItem?.setEnabled(false)
        }
    }

    /**
     * Opens RoomDetailActivity for the first room whose MR_NO matches, passing it as a
     * Serializable extra; first throws if none matches.
     */
    override fun onSelectedRoom(roomName: String) {
        val room = allRooms.first { it.MR_NO == roomName }
        val intent = Intent(this, RoomDetailActivity::class.java).apply {
            putExtra(SELECTED_MEETING_ROOM, room as Serializable)
        }
        startActivity(intent)
    }

    /**
     * Reads the optional date, edit and type extras, then starts both fetches before building the
     * UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_detail)

        // MemberHelper is shared state that the member screens write and onActivityResult reads;
        // clearing it first keeps selections from an earlier booking out of this one.
        MemberHelper.clear()
        addMeetingRoomGoupeAdapter = GroupAdapter()
        attachedAdapter = GroupAdapter<ViewHolder>()
        // A date from the caller sets calendar and startDate; in edit mode setUpEditMode later
        // overwrites both from the booking.
        if (intent != null && intent.getSerializableExtra(SELECTED_DATE) != null) {

            calendar = intent.getSerializableExtra(SELECTED_DATE) as Calendar
            findViewById<Button>(R.id.date_tv).setText(
                getDateReadalbeStringByCalendarFullName(
                    calendar,
                    dLocale!!
                )
            )
            startDate = calendar.getBookDateString()
        }

        if (intent != null && intent.getSerializableExtra(EDIT_MEETING) != null) {
            meetingData = intent.getSerializableExtra(EDIT_MEETING) as MeetingData
            isEditMode = true
        }

        if (intent != null && intent.getSerializableExtra("type") != null) {
            _type = intent.getSerializableExtra("type") as String
        }
        // The fetches are asynchronous and their results are posted to the UI thread, so they
        // apply only after onCreate returns, by which time initialUI has added the add row and set
        // up edit mode.
        initialAppBar()
        fetchMeetingPurposed()
        fetchMeetingRoom()
        initialUI()
    }

    /**
     * Runs on every destroy, not only after a successful booking.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (_type == "add") {
            _currentActivity?.finish()
            _addContentActivity?.finish()
        }
    }

    /**
     * Copies every field of meetingData into the API parameters, the visible buttons and
     * MemberHelper, so the screen behaves as if the user had already picked everything; rooms are
     * filled later by updateAllRooms.
     */
    private fun setUpEditMode() {
        if (isEditMode && meetingData != null) {
            mrbId = meetingData!!.MRB_ID
            Log.d(TAG, meetingData.toString())
            //initial meeting subject
            meetingSubject = meetingData!!.meeting_Subject
            findViewById<EditText>(R.id.meetingname_et).setText(meetingData!!.meeting_Subject)
            //intial purpose
            purpose = meetingData!!.meetingPurpose
            purposeNo = meetingData!!.meetingPurpose_NO
            //initial date
            startDate = meetingData!!.startDate
            //initial time
            startTimeParam = meetingData!!.startTime
            endTimeParam = meetingData!!.endTime
            //initial chairman
            chairmanCompany = meetingData!!.meeting_Chairman_Company
            chairmanName = meetingData!!.meeting_Chairman_Name
            chairmanAccount = meetingData!!.meeting_Chairman_Account
            findViewById<Button>(R.id.host_tv).setText(meetingData!!.meeting_Chairman_Name)
            hostName = meetingData!!.meeting_Chairman_Name
            findViewById<Button>(R.id.host_tv).setTextColor(Color.WHITE)
            //initial recorder
            recordCompany = meetingData!!.meeting_Recorder_Company
            recordAccount = meetingData!!.meeting_Recorder_Account
            recordName = meetingData!!.meeting_Recorder_Name
            recorderName = meetingData!!.meeting_Recorder_Name
            findViewById<Button>(R.id.recorder_tv).setText(meetingData!!.meeting_Recorder_Name)
            findViewById<Button>(R.id.recorder_tv).setTextColor(Color.WHITE)
            //initial member
            conferee = meetingData!!.conferee
            confereeOutsite = meetingData!!.conferee_Outside
            projId = meetingData!!.proj_ID

            // Parses conferee into MemberHelper entries, for example "A-Lee-lee01" gives company
            // "A", name "Lee", account "lee01"; empty segments from a trailing comma are dropped.
            val confereeList: MutableList<EvsavikEmployeeWithQB> = mutableListOf()
            val confereeString = meetingData!!.conferee
            // each entry is "company-name-account"
            val conferees: MutableList<List<String>> = confereeString.split(",")
                .filter { it.isNotEmpty() }.map { it.split("-") }.toMutableList()
            Log.d(TAG, conferees.toString())
            conferees.forEach { c ->
                val company = c[0]
                val account = c[2]
                val name = c[1]
                confereeList.add(EvsavikEmployeeWithQB(company, account, name))
            }
            // Seeding MemberHelper lets the member screens open with the current chairman,
            // recorder and attendees, and lets onActivityResult rebuild conferee from it.
            MemberHelper.chairman = EvsavikEmployeeWithQB(
                meetingData!!.meeting_Chairman_Company,
                meetingData!!.meeting_Chairman_Account,
                meetingData!!.meeting_Chairman_Name
            )
            MemberHelper.record = EvsavikEmployeeWithQB(
                meetingData!!.meeting_Recorder_Company,
                meetingData!!.meeting_Recorder_Account,
                meetingData!!.meeting_Recorder_Name
            )
            MemberHelper.members.run { clear(); addAll(confereeList) }

            // Attendee names are shown one per line on the member button.
            membersNames = MemberHelper.members.map { it.user_Name }.joinToString("\n")
            setMemberTitle()

            Log.d(TAG, meetingData.toString())

            findViewById<Button>(R.id.cdate_tv).text =
                "${meetingData!!.startTime}-${meetingData!!.endTime}"
            findViewById<Button>(R.id.cdate_tv).setTextColor(Color.WHITE)

            // Rebuilds calendar from the booking's startDate so the date label and the today check
            // in the time picker use the edited booking's day.
            calendar = getBookDateCalendar(meetingData!!.startDate)
            findViewById<Button>(R.id.date_tv).setText(
                getDateReadalbeStringByCalendarFullName(
                    calendar,
                    dLocale!!
                )
            )

            findViewById<EditText>(R.id.outside_member_tv).setText(
                meetingData?.conferee_Outside ?: ""
            )
            // Runs last so meetingData is fully copied before the attachment rows are built.
            updateEditModeFiles()
        }
    }

    /**
     * Prefills edit data first, then wires every field's listener; in edit mode it also sets the
     * purpose label and related-project row from the loaded booking.
     */
    private fun initialUI() {

        setUpEditMode()

        // A blank or whitespace-only subject disables submission without clearing meetingSubject;
        // a non-blank one is stored trimmed and re-checked.
        findViewById<EditText>(R.id.meetingname_et).afterTextChanged {
            if (it.trim().isNotEmpty()) {
                meetingSubject = it.trim()
                completeMenuItem?.setEnabled(checkSubmitable())
            } else {
                completeMenuItem?.setEnabled(false)
            }
        }
        setupPurposeUI()
        setupTimePicker()
        scrolltoHideKeyboard()

        // In edit mode the project row is shown only for purposeNo "Meeting", with the project
        // name or the no-project text when proj_Name is empty.
        if (isEditMode) {
            findViewById<Button>(R.id.type_btn).text = meetingData?.meetingPurpose
            if (purposeNo == "Meeting") {
                findViewById<ConstraintLayout>(R.id.relate_layout).visibility = View.VISIBLE
                if (meetingData?.proj_Name == "") {
                    findViewById<Button>(R.id.relate_tv).text =
                        getString(R.string.no_relate_project)
                } else {
                    findViewById<Button>(R.id.relate_tv).text = meetingData?.proj_Name
                }
                findViewById<Button>(R.id.relate_tv).setOnClickListener {
                    RelatedProjectActivity.startForResult(this, REQ_PROJECT, projId)
                }
            } else {
                findViewById<ConstraintLayout>(R.id.relate_layout).visibility = View.GONE
                projId = "0"
                project = null
                findViewById<Button>(R.id.relate_tv).text = getString(R.string.no_relate_project)
                findViewById<Button>(R.id.relate_tv).setOnClickListener {
                    RelatedProjectActivity.startForResult(this, REQ_PROJECT, projId)
                }
            }
        } else {
            findViewById<Button>(R.id.relate_tv).setOnClickListener {
                RelatedProjectActivity.startForResult(this, REQ_PROJECT, projId)
            }
        }

        findViewById<Button>(R.id.date_tv).setOnClickListener {
            AddMeetingActivity.startForResult(this, REQ_DATE, true)
        }

        // The add row is the only item until rooms are chosen; it opens the picker in add mode.
        addMeetingRoomGoupeAdapter.add(AddMeetingRoomItem())
        findViewById<RecyclerView>(R.id.meeting_room_recyclerView).adapter =
            addMeetingRoomGoupeAdapter

        findViewById<RecyclerView>(R.id.atteched_recyclerview_horizontal).adapter =
            attachedAdapter

        // Stays disabled until updateAllRooms sets allRooms, which the picker bundle needs.
        findViewById<Button>(R.id.room_detail_btn).isEnabled = false
        findViewById<Button>(R.id.room_detail_btn).setOnClickListener {
            val dialog = MeetingRoomPicker()
            val bundle = Bundle()
            bundle.putParcelableArrayList(ROOMS, ArrayList(allRooms))
            bundle.putBoolean(INTRODUCE_MEETING_ROOM, true)
            dialog.arguments = bundle
            dialog.show(supportFragmentManager, "MeetingRoomPicker")
        }
        // Opens the picker in add mode for the add row, or in update mode with the row's position
        // and current company and room for a room row.
        addMeetingRoomGoupeAdapter.setOnItemClickListener { item, view ->
            try {
                val dialog = MeetingRoomPicker()
                val bundle = Bundle()
                bundle.putParcelableArrayList(ROOMS, ArrayList(allRooms))
                if (item is AddMeetingRoomItem) {
                    bundle.putBoolean(ADD_MEETING_ROOM, true)
                    dialog.arguments = bundle
                    dialog.show(supportFragmentManager, "MeetingRoomPicker")
                } else {
                    bundle.putBoolean(UPDATE_MEETING_ROOM, true)
                    // The row position doubles as the index into selectedCompany and
                    // selectedRooms.
                    val position: Int = addMeetingRoomGoupeAdapter.getAdapterPosition(item)

                    Log.d(TAG, "position: $position")

                    bundle.putInt(ROOM_POSITION, position)
                    val cName = selectedCompany[position]
                    val rNum = selectedRooms[position]
                    println(cName)
                    println(rNum)

                    bundle.putString("Company", "$cName-$rNum")
                    bundle.putString("Room", rNum)
                    dialog.arguments = bundle
                    dialog.show(supportFragmentManager, "MeetingRoomPicker")
                    println()
                }
            } catch (ex: java.lang.Exception) {
                // Any failure here, such as allRooms not yet set, triggers a new room fetch and a
                // network error toast instead of a crash.
                ex.printStackTrace()
                fetchMeetingRoom()
                Toast.makeText(
                    this@MeetingDetailActivity,
                    R.string.network_error_can_not_optional,
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // The three member buttons open the same screen with a different type; the choice comes
        // back through MemberHelper rather than the result intent.
        findViewById<Button>(R.id.host_tv).setOnClickListener {
            AddMeetingMemberMainActivity.startForResult(
                this, REQ_CHAIRMAN, AddMeetingMemberMainActivity.TYPE_OF_CHAIRMAN
            )
        }

        findViewById<Button>(R.id.recorder_tv).setOnClickListener {
            AddMeetingMemberMainActivity.startForResult(
                this, REQ_RECORD, AddMeetingMemberMainActivity.TYPE_OF_RECORD
            )
        }

        findViewById<Button>(R.id.member_tv).setOnClickListener {
            AddMeetingMemberMainActivity.startForResult(
                this, REQ_OTHER_MEMBER, AddMeetingMemberMainActivity.TYPE_OF_MEMBER
            )
        }

        findViewById<Button>(R.id.file_tv).setOnClickListener {
            AddFileActivity.startForResult(true,this, REQ_FILE, uploadFiles)
        }
    }

    /**
     * Builds the purpose popup from purposeList each time it opens, and on selection stores both
     * the shown title and the English purposeNo, then toggles the related-project row.
     */
    private fun setupPurposeUI() {
        purposePopupMenu =
            PopupMenu(
                this,
                findViewById<Button>(R.id.type_btn)
            )
        findViewById<Button>(R.id.type_btn).setOnClickListener { v ->
            purposePopupMenu.menu.clear()
            // In the Chinese locale the menu shows purposeTxt; otherwise it shows the mapped
            // purposeEn for each entry.
            if (dLocale == Locale.CHINESE) {
                purposeList.forEach {
                    purposePopupMenu.menu.add(it)
                }
            } else {
                purposeList.forEach {
                    purposePopupMenu.menu.add(purposesModelMap[it])
                }
            }
            purposePopupMenu.show()
        }

        // purpose keeps the title as shown, so it is Chinese or English depending on the locale,
        // while purposeNo is always the English form.
        purposePopupMenu.setOnMenuItemClickListener { item ->
            purpose = item.title.toString()
            findViewById<Button>(R.id.type_btn).text = purpose
            var final: String = ""

            // In the Chinese locale the title is a purposeTxt key and is mapped to purposeEn; the
            // !! throws if it is missing from purposesModelMap.
            final = if (dLocale == Locale.CHINESE) {
                purposesModelMap[purpose]!!
            } else {
                purpose
            }
            purposeNo = final
            completeMenuItem?.setEnabled(checkSubmitable())
            findViewById<Button>(R.id.type_btn).setTextColor(Color.WHITE)

            // Only "Meeting" offers a related project; any other purpose clears the project back
            // to "0" and null.
            if (purposeNo == "Meeting") {
                findViewById<ConstraintLayout>(R.id.relate_layout).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.relate_layout).visibility = View.GONE
                projId = "0"
                project = null
                findViewById<Button>(R.id.relate_tv).text = getString(R.string.no_relate_project)
            }

            true
        }
    }

    /**
     * Opens MeetingTimePickerFragment with a start hint: the next half hour when the booking date
     * is today, otherwise 07:00.
     */
    private fun setupTimePicker() {
        findViewById<Button>(R.id.cdate_tv).setOnClickListener {
            val c = Calendar.getInstance()
            // Reads the current time from two separate Calendar instances; hour and minute come
            // from the device clock.
            var hour = c.time.hours
            var minute = Calendar.getInstance().time.minutes

            // round up to the next half hour
            if (minute >= 30) {
                minute = 0
                hour += 1
            } else {
                minute = 30
            }
            // For example 14:10 gives "14:30", 14:45 gives "15:00", and 9:20 gives "09:30" through
            // the zero padding below.
            val minuteString: String = if (minute == 0) "00" else "30"
            val hourString: String = if (hour < 10) "0$hour" else "$hour"
            val dialog = MeetingTimePickerFragment()
            val bundle = Bundle()
            // Uses calendar, the booking day, so future dates start from the fixed 07:00 hint.
            if (DateUtils.isToday(calendar.getTimeInMillis())) {
                bundle.putString(START_TIME_FROM_CURRENT, "$hourString:$minuteString")
            } else {
                bundle.putString(START_TIME_FROM_CURRENT, "07:00")
            }
            dialog.arguments = bundle
            dialog.show(supportFragmentManager, "MeetingTimePickerFragment")
        }
    }

    /**
     * Stores the chosen range as the StartTime and EndTime parameters and shows it as "start-end"
     * on the time button.
     */
    override fun timePicked(startTime: String, endTime: String) {
        startTimeParam = startTime
        endTimeParam = endTime
        findViewById<Button>(R.id.cdate_tv).text = "$startTime-$endTime"
        findViewById<Button>(R.id.cdate_tv).setTextColor(Color.WHITE)
        completeMenuItem?.setEnabled(checkSubmitable())
    }

    /**
     * Any touch on the scroll view hides the keyboard for both text fields; returning false lets
     * the scroll view still handle the touch.
     */
    private fun scrolltoHideKeyboard() {
        findViewById<ScrollView>(R.id.scroll).setOnTouchListener { v, event ->
            val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.meetingname_et).windowToken, 0)
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.outside_member_tv).windowToken, 0)
            false
        }
    }

    /**
     * Routes each child screen's OK result by request code; cancelled results leave all fields
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_DATE) {
                // The date screen returns a Calendar that replaces calendar and the StartDate
                // parameter.
                val date = data?.getSerializableExtra(SELECTED_DATE) as Calendar
                findViewById<Button>(R.id.date_tv).setText(
                    getDateReadalbeStringByCalendarFullName(
                        date,
                        dLocale!!
                    )
                )
                calendar = date
                startDate = calendar.getBookDateString()
            } else if (requestCode == REQ_PROJECT) {
                val proj = data?.getSerializableExtra(RELATED_PROJECT) as ProjectList
                // An empty proj_NO means the user chose no project, which resets projId to "0".
                if (proj.proj_NO == "") {
                    findViewById<Button>(R.id.relate_tv).setText(R.string.no_relate_project)
                    project = null
                    projId = "0"
                } else {
                    findViewById<Button>(R.id.relate_tv).setText(proj.proj_Name)
                    project = proj
                    projId = proj.proj_ID
                }
            } else if (requestCode == REQ_CHAIRMAN) {
                // Chairman and recorder results are read from MemberHelper, and a null entry
                // leaves the current choice as it was.
                val chairman = MemberHelper.chairman
                if (chairman != null) {
                    findViewById<Button>(R.id.host_tv).setText(chairman.user_Name)
                    findViewById<Button>(R.id.host_tv).setTextColor(Color.WHITE)
                    hostName = chairman.user_Name
                    chairmanName = chairman.user_Name
                    chairmanAccount = chairman.user_Account
                    chairmanCompany = chairman.company
                    completeMenuItem?.setEnabled(checkSubmitable())
                }
            } else if (requestCode == REQ_RECORD) {
                val record = MemberHelper.record
                if (record != null) {
                    findViewById<Button>(R.id.recorder_tv).setText(record.user_Name)
                    findViewById<Button>(R.id.recorder_tv).setTextColor(Color.WHITE)
                    recorderName = record.user_Name
                    recordName = record.user_Name
                    recordAccount = record.user_Account
                    recordCompany = record.company
                    completeMenuItem?.setEnabled(checkSubmitable())
                }
            } else if (requestCode == REQ_OTHER_MEMBER) {
                // Rebuilds the display names and the conferee parameter from MemberHelper, in the
                // same "company-name-account" comma format parsed in setUpEditMode.
                membersNames = MemberHelper.members.map { it.user_Name }.joinToString("\n")
                conferee = MemberHelper.members.map {
                    "${it.company}-${it.user_Name}-${it.user_Account}"
                }.joinToString(",")
                setMemberTitle()
            } else if (requestCode == REQ_FILE) {
                // The returned list replaces uploadFiles, and the attached row list is rebuilt
                // from it.
                uploadFiles = (data?.getSerializableExtra(FILE_TRANSITION)
                        as ArrayList<FilePrepareUpload>).toMutableList()
                attachedAdapter.clear()
                if (uploadFiles.isNotEmpty()) {
                    uploadFiles.forEach { u ->
                        val suffix = u.filename.split(".").last()
                        // The suffix is the text after the last dot, so "plan.v2.pdf" gives "pdf"
                        // and a name without a dot gives the whole name.
                        attachedAdapter.add(
                            AddFileRowDetail(u.filename, suffix, u.file, u.url)
                        )
                    }
                }
            }
        }

    }

    /**
     * Shows membersNames on the member button in white, the same colour used for every filled
     * field.
     */
    private fun setMemberTitle() {
        findViewById<Button>(R.id.member_tv).setText(membersNames)
        findViewById<Button>(R.id.member_tv).setTextColor(Color.WHITE)
    }

    /**
     * Loads the purpose options; a reply that does not start with '[' is treated as an empty list,
     * and a network failure is only logged.
     */
    private fun fetchMeetingPurposed() {
        val request = urlGetRequestBuilder(
            "${YAMANIAPI}" +
                    "/api/Meeting/GetMeetingData_Purpose?" +
                    "returnJSON=true"
        )

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()!!
                val gson = GsonBuilder().create()
                // Only a JSON array is parsed; any other body, such as an error message, yields no
                // purposes.
                if (body.startsWith('[')) {
                    val purposes = gson.fromJson(body, Array<PurposeModel>::class.java).toList()
                    updatePurposeList(purposes = purposes)
                } else {
                    updatePurposeList(listOf())
                }
            }

        })


    }

    /**
     * Loads every room and hands the list to updateAllRooms; a non-array reply gives an empty room
     * list and a network failure is only logged, leaving the room button disabled.
     */
    private fun fetchMeetingRoom() {
        val request = urlGetRequestBuilder(
            "${YAMANIAPI}" +
                    "/api/Meeting/GetRoom?" +
                    "Room_ID=0&" +
                    "Video=-1&" +
                    "Company=&" +
                    "returnJSON=true"
        )

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()!!
                val gson = GsonBuilder().create()
                if (body.startsWith('[')) {
                    val rooms = gson.fromJson(body, Array<MeetingRoom>::class.java).toList()
                    updateAllRooms(rooms)
                } else {
                    updateAllRooms(listOf())
                }
            }

        })

    }

    /**
     * Stores the fetched rooms and enables the room button on the UI thread, since OkHttp calls
     * back on a background thread; in edit mode it also rebuilds the booking's rooms.
     */
    private fun updateAllRooms(rooms : List<MeetingRoom>) {
        runOnUiThread {
            allRooms = rooms
            findViewById<Button>(R.id.room_detail_btn).isEnabled = true
            // MR_Name is a comma list of room names, with escaped ampersands turned back into "&"
            // before matching.
            if (isEditMode && meetingData != null) {
                val roomNames = meetingData!!.MR_Name
                val rooms: MutableList<String> = roomNames
                    .split(",")
                    .filter { it.isNotEmpty() }
                    .map { it.replace("&amp;", "&") }.toMutableList()

                var roomList: MutableList<MeetingRoom> = mutableListOf()
                Log.d(TAG, rooms.toString())
                // Each name is matched to the first room whose MR_Name equals it; a name with no
                // matching room is skipped.
                rooms.forEach { name ->
                    allRooms.firstOrNull { it.MR_Name == name }?.let { roomList.add(it) }
                }
                if (roomList.isNotEmpty()) {
                    roomList.forEach { m ->
                        addMeetingRoomGoupeAdapter.add(
                            0,
                            AddMeetingRoomRoomNumberItem(m.MR_Company, m.MR_NO)
                        )
                        // Each room goes to the top of the adapter and of the room and company lists.
                        selectedRooms.add(0, m.MR_NO)
                        selectedCompany.add(0, m.MR_Company)
                        selectedMeetingRooms.add(0, m)
                    }
                }
                meetingRoomId = selectedMeetingRooms.map { it.MR_ID }.joinToString(",")
                completeMenuItem?.setEnabled(checkSubmitable())
            }
        }
    }

    /**
     * Rebuilds attachments from the booking's two comma lists, pairing original and server names
     * by index, and marks every rebuilt entry as already on the server.
     */
    private fun updateEditModeFiles() {
        originAttachedfFiles.clear()
        serverAttachedFiles.clear()
        uploadFiles.clear()
        val d =  meetingData!!
        // An empty string is skipped so it does not become a single empty name.
        if(d.attFileName_Ori.length > 0)
            originAttachedfFiles.addAll(d.attFileName_Ori.split(","))
        if(d.attFileName.length > 0)
            serverAttachedFiles.addAll(d.attFileName.split(","))
        // filenameIndex maps each original name to its server name, for example "a.pdf" to
        // "x1.pdf".
        if(originAttachedfFiles.isNotEmpty()) {
            originAttachedfFiles.forEachIndexed { i, f ->
                if (i < serverAttachedFiles.size)
                    filenameIndex[f] = serverAttachedFiles[i]
            }
        }
        Log.d(TAG, filenameIndex.toString())
        // Rows are made only for original names that have a server name at the same index; the
        // link is fileURL followed by the server name.
        if(originAttachedfFiles.isNotEmpty()) {
            originAttachedfFiles.forEachIndexed { i, f ->
                if (i < serverAttachedFiles.size) {
                    val suffix = f.split(".").last()
                    val url: String = serverAttachedFiles[i]
                    val urlPath = "${d.fileURL}$url"
                    attachedAdapter.add(AddFileRowDetailInfo(f, suffix, urlPath))
                    // Adding the same entry to filesFromServer makes upLoadFileToServer skip it,
                    // so existing files are not uploaded again.
                    uploadFiles.add(FilePrepareUpload(null, f, urlPath))
                    filesFromServer.add(FilePrepareUpload(null, f, urlPath))
                }
            }
        }
    }

    /**
     * Replaces purposeList and adds to purposesModelMap on the UI thread, so the popup built on
     * click reads settled data.
     */
    private fun updatePurposeList(purposes: List<PurposeModel>) {
        runOnUiThread {
            purposeList.clear()
            purposes.forEach { m ->
                purposeList.add(m.purposeTxt)
                purposesModelMap[m.purposeTxt] = m.purposeEn
            }
        }
    }

    /**
     * Shows the custom bar layout with an up button and no shadow.
     */
    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0f)
    }

    /**
     * The complete item starts disabled; in edit mode it is checked at once because setUpEditMode
     * has already filled the fields.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.top_menu, menu)

        completeMenuItem = menu!!.findItem(R.id.task_complete)
        completeMenuItem?.setEnabled(false)

        if (isEditMode) {
            completeMenuItem?.setEnabled(checkSubmitable())
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The complete item reads the outside-attendee text at submit time, since that field has no
     * change listener.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.task_complete -> {
                confereeOutsite =
                    findViewById<EditText>(R.id.outside_member_tv).text.toString().trim()
                postBookingMeeting()
            }
            R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Back, up and the home item all show RecordWarmDialogFragment instead of leaving directly.
     */
    override fun onBackPressed() {
        val dialog = RecordWarmDialogFragment()
        dialog.show(supportFragmentManager, "RecordWarmDialogFragment")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Sends all booking fields as query parameters on a POST, blocks touch while waiting, and on a
     * numeric reply moves on to the file upload.
     */
    private fun postBookingMeeting() {

        val apiUrl = "${YAMANIAPI}/api/Meeting/SaveBookingData?MRB_ID=$mrbId&MR_ID=$meetingRoomId&" +
                "PurposeNO=${Uri.encode(purposeNo)}&" +
                "Purpose=${Uri.encode(purpose)}&" +
                "StartDate=${startDate}&" +
                "StartTime=$startTimeParam&" +
                "EndTime=$endTimeParam&" +
                "Chairman_Account=${Uri.encode(chairmanAccount)}&" +
                "Chairman_Name=${Uri.encode(chairmanName)}&" +
                "Chairman_Company=${Uri.encode(chairmanCompany)}&" +
                "Recorder_Account=${Uri.encode(recordAccount)}&" +
                "Recorder_Name=${Uri.encode(recordName)}&" +
                "Recorder_Company=${Uri.encode(recordCompany)}&" +
                "Conferee=${Uri.encode(conferee)}&" +
                "Conferee_Outsite=${Uri.encode(confereeOutsite)}&" +
                "Meeting_Subject=${Uri.encode(meetingSubject)}&" +
                "Proj_ID=$projId"

        // Every single quote in the whole URL, field values included, becomes a double quote
        // before sending.
        val newApiUrl : String = apiUrl.replace("'","\"")

        System.out.println(newApiUrl)

        val request = urlRequestBuilderForPost(newApiUrl)
        // From here the window ignores touches until terminateProgress runs, so every exit path of
        // the request chain has to end the progress.
        startRotationProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                terminateProgress()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()!!
                // Drops the first and last characters of the body, the quotes around a JSON
                // string, so "\"123\"" becomes 123.
                var error = body.substring(1, body.length - 1)

                // a numeric reply is the id of the saved booking
                if (error.isNumeric()) {
                    mrbId = error
                    upLoadFileToServer(error)
                } else {
                    // The server's duplicate message is swapped for a local string; any other text
                    // is shown as returned.
                    if (error == "Duplicate booking") {
                        error = resources.getString(R.string.bookFaikDueToNotEmpty)
                    }
                    toastErrorMessage(error)
                }
            }

        })
    }

    /**
     * Toasts on the UI thread and also ends the progress, so error paths unblock the screen.
     */
    private fun toastErrorMessage(string: String) {
        runOnUiThread {
            Toast.makeText(this@MeetingDetailActivity, string, Toast.LENGTH_LONG).show()
            terminateProgress()
        }

    }

    /**
     * Submission needs a purpose, an end time, a chairman, a subject, at least one room and a
     * recorder; the start time is set together with the end time in timePicked.
     */
    private fun checkSubmitable(): Boolean {
        return purpose.isNotEmpty()
                && endTimeParam.isNotEmpty()
                && chairmanName.isNotEmpty()
                && meetingSubject.isNotEmpty()
                && meetingRoomId.isNotEmpty()
                && recorderName.isNotEmpty()
    }

    /**
     * Uploads attachments for the saved booking id, then finishes; with nothing new to send it
     * finishes at once.
     */
    private fun upLoadFileToServer(mrbId: String) {
        val postUrl = "${YAMANIAPI}/api/Meeting/SaveFile?FileType=Booking&MRB_ID=$mrbId"
        // Only local picks remain after removing server entries; for example two existing files
        // plus one new pick leave one file to send.
        val reUploadFiles = uploadFiles.filter { !filesFromServer.contains(it) }.toMutableList()
        if (reUploadFiles.size > 0) {
            // The first file's name is passed to checkUploadFileSuccess for its message.
            val currentFilename = reUploadFiles.first().filename
            val request = uploadFilesRequest(postUrl, reUploadFiles)
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    ServerApi.handleApiFailure(this@MeetingDetailActivity, 500, e)
                    terminateProgress()
                }

                override fun onResponse(call: Call, response: Response) {
                    val isSuccess = ServerApi.checkUploadFileSuccess(
                        this@MeetingDetailActivity,
                        response.code,
                        currentFilename
                    )

                    // A failed upload ends the progress and stays on the screen; the booking
                    // itself is already saved by then.
                    if (!isSuccess) {
                        response.close()
                        terminateProgress()
                        return
                    }


                    val body = response.getResponseBodyString()
                    Log.d(TAG, "Upload file message $body")
                    if (reUploadFiles.size == 0) {
                        finishBooking()
                    } else {
                        // After success the sent files are marked as on the server and the method
                        // runs again; the second pass finds nothing left and calls finishBooking.
                        uploadFiles.clear()
                        uploadFiles.addAll(reUploadFiles)
                        filesFromServer.addAll(reUploadFiles)
                        upLoadFileToServer(mrbId)
                    }
                }
            })
        } else {
            finishBooking()
        }
    }

    /**
     * Ends the progress, clears MemberHelper and opens MainActivity with FROM_BOOKING_MEETING,
     * then finishes this screen.
     */
    private fun finishBooking() {
        runOnUiThread {
            terminateProgress()
            val intent = Intent(this@MeetingDetailActivity, MainActivity::class.java).apply {
                putExtra(FROM_BOOKING_MEETING, true)
            }
            MemberHelper.clear()
            startActivity(intent)
            finish()
        }
    }

    /**
     * Safe to call from OkHttp callbacks, since it posts the view work to the UI thread.
     */
    private fun terminateProgress() {
        runOnUiThread {
            endRotationProgress()
        }
    }

    /**
     * Shows the spinner and sets FLAG_NOT_TOUCHABLE, so no field can change while a request is in
     * flight.
     */
    private fun startRotationProgress() {
        findViewById<RotateLoading>(R.id.create_meeting_rotateloading).start()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    /**
     * Stops the spinner and clears the touch block set by startRotationProgress; it has to run on
     * the UI thread.
     */
    private fun endRotationProgress() {
        findViewById<RotateLoading>(R.id.create_meeting_rotateloading).stop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }


}
