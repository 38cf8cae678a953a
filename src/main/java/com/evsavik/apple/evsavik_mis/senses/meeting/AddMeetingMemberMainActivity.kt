/*
 * Lets the user pick employees in one of five modes, chosen by the REQUEST_TYPE string extra:
 * chairman, record, meeting member, assign or project assign. Saved history entries are read as
 * JSON into historyMember and shown in one list. Current picks live in receivedMemberList and a
 * second list, and historyMemberSelectedContainer records which history rows are picked, which
 * decides when the clear-all text shows. Picks can also come back from ChooseManagerActivity, and
 * that path ends the screen at once through taskComplete, as the menu's complete item does.
 * taskComplete writes the picks into MemberHelper, appends them to history and returns RESULT_OK.
 * completeItem exists only after onCreateOptionsMenu, which is also where setupMember seeds the
 * lists.
 */
package com.evsavik.apple.evsavik_mis.senses.meeting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.AmountLimitWarningDialogFragment
import com.evsavik.apple.evsavik_mis.extension.REQUEST_TYPE
import com.evsavik.apple.evsavik_mis.extension.REQUREST_MEMBER_LIST
import com.evsavik.apple.evsavik_mis.extension.SELECTED_MEMBRER
import com.evsavik.apple.evsavik_mis.extension.SHARE_PREFERENCE_CHATEMPLOYEELIST
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.helper.MemberHelper
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.DeleteIconDelegate
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.HistoryEmployeeListItem
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.ListOfAssignEmployeeItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.event.ChooseManagerActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import java.io.IOException
import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_add_meeting_member_main.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Implements DeleteIconDelegate through removeHistoryItem, which a history row calls with itself,
 * its adapter position and its employee.
 */
class AddMeetingMemberMainActivity : BasicActivity(), DeleteIconDelegate {


    private val TAG = AddMeetingMemberMainActivity::class.java.simpleName
    /**
     * Holds one row per historyMember entry, in the same order, so a historyMember index is also
     * an adapter position.
     */
    private lateinit var historyGroupAdapter: GroupAdapter<ViewHolder>
    /**
     * Holds one row per receivedMemberList entry, in the same order, so removeGroup(idx) and
     * removeAt(idx) stay paired.
     */
    private lateinit var receivedMemberGroupAdapter: GroupAdapter<ViewHolder>
    private lateinit var completeItem: MenuItem
    private lateinit var userDataManager: UserDataManager
    private val client = ServerApi.evsavikHttpClient
    private var historyMember = mutableListOf<EvsavikEmployeeWithQB>()
    /**
     * Holds the history entries that are currently picked; being a set, the same employee is never
     * stored twice. While it is non-empty the clear-all text is hidden.
     */
    private var historyMemberSelectedContainer = mutableSetOf<EvsavikEmployeeWithQB>()
    /**
     * Order matters: the single-pick modes use only the first entry in taskComplete, and that
     * entry is the one that may be deselected once the limit is reached.
     */
    private var receivedMemberList = mutableListOf<EvsavikEmployeeWithQB>()
    /**
     * Decides the toolbar title, the one-pick limit in the history click listener, and which
     * MemberHelper fields taskComplete writes.
     */
    private var type: String = ""
    private var toolbarTitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_meeting_member_main)

        type = intent.getStringExtra(REQUEST_TYPE)

        // Both assign modes use the same title string. A type that matches none of the constants
        // leaves the title empty.
        if (type == TYPE_OF_CHAIRMAN) {
            //Set Tool Bar Title
            this.toolbarTitle = this.resources.getString(R.string.chairman)

        } else if (type == TYPE_OF_RECORD) {
            this.toolbarTitle = this.resources.getString(R.string.record)

        } else if (type == TYPE_OF_MEMBER) {
            this.toolbarTitle = this.resources.getString(R.string.meeting_member)

        } else if (type == TYPE_OF_ASSIGN) {
            this.toolbarTitle = this.resources.getString(R.string.assign_owner)

        } else if (type == TYPE_OF_PROJECT_ASSIGN) {
            this.toolbarTitle = this.resources.getString(R.string.assign_owner)

        }

        // The order matters: the adapters must exist before initialUI attaches them, and
        // toolbarTitle must be set before initialAppBar shows it. History rows are not built here
        // but in setupMember, after the menu exists.
        userDataManager = UserDataManager(this)

        historyGroupAdapter = GroupAdapter()
        receivedMemberGroupAdapter = GroupAdapter()

        initHistoryMember()

        initialAppBar()

        initialUI()

    }

    /**
     * Parses each stored JSON string with Gson into an employee and appends it in stored order. It
     * fills only the list; the rows are created later by listHistoryMember.
     */
    private fun initHistoryMember() {

        val receivedJson =
            userDataManager.getChatHistoryUser(SHARE_PREFERENCE_CHATEMPLOYEELIST)

        Log.d(TAG, receivedJson.toString())

        val gson = GsonBuilder().create()

        receivedJson.forEach { evsavikEmployeeJson ->
            historyMember.add(
                gson.fromJson<EvsavikEmployeeWithQB>(
                    evsavikEmployeeJson,
                    EvsavikEmployeeWithQB::class.java
                )
            )
        }
    }

    /**
     * Every request code is handled the same way on RESULT_OK. History rows are rebuilt first,
     * flagged against the old picks. The returned employees then replace the picks, and
     * listReceivedMember marks their history rows. taskComplete then saves and finishes the
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {


            // The chooser returns the picks as a serialized array under REQUREST_MEMBER_LIST,
            // turned into a list here.
            val receivedMember =
                (data?.getSerializableExtra(REQUREST_MEMBER_LIST) as Array<EvsavikEmployeeWithQB>).toList()


            historyGroupAdapter.clear()
            historyMemberSelectedContainer.clear()
            listHistoryMember()

            receivedMemberList.clear()
            receivedMemberList.addAll(receivedMember)

            listReceivedMember()

            // With no history at all, the clear-all text has nothing to clear.
            if (historyMember.isEmpty()) {
                clear_all_text.visibility = View.GONE
            }

            taskComplete()
        }

    }

    private fun initialUI() {
        add_chat_list_recyclerview.adapter = historyGroupAdapter
        add_chat_choosed_recyclerview.adapter = receivedMemberGroupAdapter
        // The current picks are sent as an ArrayList so the chooser can open with them already
        // selected, and the mode is forwarded as well.
        findpeople_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(
                    this@AddMeetingMemberMainActivity,
                    ChooseManagerActivity::class.java
                )
                intent.putExtra(REQUEST_TYPE, type)
                intent.putExtra(
                    SELECTED_MEMBRER,
                    ArrayList(receivedMemberList)
                )
                startActivityForResult(intent, REQ_MEMBER)
            }
        })

        // Only the meeting-member mode allows several picks. Each other mode shows a warning when
        // one employee is already picked and the tapped one is not it. For example, with picks
        // [A], tapping A gives idx 0 and deselects A, while tapping B gives idx -1 and shows the
        // dialog. A mode that matches no branch ignores the tap.
        historyGroupAdapter.setOnItemClickListener { item, view ->
            val evsavikEmployeeWithQB = (item as HistoryEmployeeListItem).evsavikEmployeeWithQB

            // indexOf relies on EvsavikEmployeeWithQB equality; -1 means the tapped employee is
            // not picked yet.
            val idx = receivedMemberList.indexOf(evsavikEmployeeWithQB)

            val chairmanLimitMessage = resources.getString(R.string.chairman_limit)
            val recordLimitMessage = resources.getString(R.string.record_limit)
            val assignlimitMessage = resources.getString(R.string.amount_limit_for_task_assign)

            if (type == TYPE_OF_CHAIRMAN) {
                if (receivedMemberList.size >= 1 && idx != 0) {
                    val frag = AmountLimitWarningDialogFragment.newInstance(chairmanLimitMessage)
                    frag.show(
                        supportFragmentManager,
                        "AmountLimitWarningDialogFragment"
                    )
                } else {
                    handleSelectedMember(evsavikEmployeeWithQB, view, idx)
                }
            } else if (type == TYPE_OF_RECORD) {
                if (receivedMemberList.size >= 1 && idx != 0) {
                    val frag = AmountLimitWarningDialogFragment.newInstance(recordLimitMessage)
                    frag.show(
                        supportFragmentManager,
                        "AmountLimitWarningDialogFragment"
                    )
                } else {
                    handleSelectedMember(evsavikEmployeeWithQB, view, idx)
                }
            } else if (type == TYPE_OF_ASSIGN) {

                if (receivedMemberList.size >= 1 && idx != 0) {
                    val frag = AmountLimitWarningDialogFragment.newInstance(assignlimitMessage)
                    frag.show(
                        supportFragmentManager,
                        "AmountLimitWarningDialogFragment"
                    )
                } else {
                    // Picking the current user needs no server check. Any other assignee, and also
                    // a deselect of the picked one, first goes through checkChief. The !! requires
                    // MainActivity's profile to be loaded.
                    if (evsavikEmployeeWithQB.user_Account == MainActivity.currentEmployeeProfile!!.user_Account)
                        handleSelectedMember(evsavikEmployeeWithQB, view, idx)
                    else
                        checkChief(evsavikEmployeeWithQB, view, idx)
                }

            } else if (type == TYPE_OF_PROJECT_ASSIGN) {
                if (receivedMemberList.size >= 1 && idx != 0) {
                    val frag = AmountLimitWarningDialogFragment.newInstance(assignlimitMessage)
                    frag.show(
                        supportFragmentManager,
                        "AmountLimitWarningDialogFragment"
                    )
                } else {
                    handleSelectedMember(evsavikEmployeeWithQB, view, idx)
                }
            } else if (type == TYPE_OF_MEMBER){
                handleSelectedMember(evsavikEmployeeWithQB, view, idx)
            }
        }

        // Tapping a picked row drops it from the adapter and the list at the same index. The
        // matching history row, if there is one, gets its status toggled back.
        receivedMemberGroupAdapter.setOnItemClickListener { item, _ ->
            val evsavikEmployeeWithQB = (item as ListOfAssignEmployeeItem).evsavikEmployeeWithQB

            val idx = receivedMemberList.indexOf(evsavikEmployeeWithQB)
            receivedMemberGroupAdapter.removeGroup(idx)
            receivedMemberList.removeAt(idx)


            // This works as an adapter position only because history rows were added in
            // historyMember order.
            val historyIndex = historyMember.indexOf(evsavikEmployeeWithQB)

            if (historyIndex != -1) {

                val item =
                    historyGroupAdapter.getItem(historyIndex) as HistoryEmployeeListItem
                item.changeStatus()
            }

            if (receivedMemberList.size == 0) {
                add_chat_choosed_recyclerview.visibility = View.GONE
                // With no picks left, the list is hidden and completion is disabled, so
                // taskComplete's first() is not reached from the menu.
                completeItem.isEnabled = false
            }


            // On a set, indexOf serves only as a membership test.
            val historyMemberSelectedIndex =
                historyMemberSelectedContainer.indexOf(evsavikEmployeeWithQB)

            if (historyMemberSelectedIndex != -1) {
                historyMemberSelectedContainer.remove(evsavikEmployeeWithQB)

                if (historyMemberSelectedContainer.isEmpty()) {
                    clear_all_text.visibility = View.VISIBLE
                }
            }
        }

        // Clears history in memory, on screen and in the stored preference. The current picks are
        // left as they are.
        clear_all_text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                historyMemberSelectedContainer.clear()

                historyMember.clear()
                historyGroupAdapter.clear()

                userDataManager.removeAllChatHistory(
                    SHARE_PREFERENCE_CHATEMPLOYEELIST
                )
            }
        })
    }

    /**
     * Sends a GET with the employee's account and company as query parameters. The tap has no
     * visible effect until the answer comes back through checkChiefResult.
     */
    private fun checkChief(
        evsavikEmployeeWithQB: EvsavikEmployeeWithQB,
        view: View,
        idx: Int
    ) {

        val url =
            "${YAMANIAPI}/api/Employee/GetEmployee_CheckChief?StaffAccount=${evsavikEmployeeWithQB.user_Account}&StaffCompany=${evsavikEmployeeWithQB.company}"
        val request =
            url.urlGetRequestBuilder()


        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(
                        this@AddMeetingMemberMainActivity,
                        e.localizedMessage ?: e.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.getResponseBodyString()
                // This runs on an OkHttp worker thread. A null body throws here. Network failures
                // show a short message, and the tap then has no other effect.
                checkChiefResult(result!!, evsavikEmployeeWithQB, view, idx)
            }
        })
    }

    /**
     * Runs its body on the UI thread because it changes views, adapters and the pick list.
     */
    private fun checkChiefResult(
        result: String,
        evsavikEmployeeWithQB: EvsavikEmployeeWithQB,
        view: View,
        idx: Int
    ) {
        runOnUiThread {
            // An empty JSON string means the selected employee may be assigned
            if (result == "\"\"") {
                // The index is looked up again here instead of using idx, so it matches the list
                // as it stands when the answer arrives.
                handleSelectedMember(evsavikEmployeeWithQB, view, receivedMemberList.indexOf(evsavikEmployeeWithQB))
            } else {
                // Any other body blocks the pick and leaves the lists unchanged.
                Toast.makeText(
                    this,
                    this.resources.getString(R.string.no_authorize),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }


    /**
     * Called only from history row taps, directly or after checkChief, so the employee is always a
     * history entry. The row's check mark and clear button are set to opposite visibilities, both
     * based on the check mark's state before the tap. Then idx -1 adds a pick and any other idx
     * removes that pick.
     */
    private fun handleSelectedMember(
        evsavikEmployeeWithQB: EvsavikEmployeeWithQB,
        view: View,
        idx: Int
    ) {
        val displayStatus =
            view.findViewById<ImageView>(com.evsavik.apple.R.id.add_chat_row_status_selected).visibility

        view.findViewById<ImageView>(com.evsavik.apple.R.id.add_chat_row_status_selected).visibility =
            if (displayStatus == View.VISIBLE) View.GONE else View.VISIBLE
        view.findViewById<ImageButton>(com.evsavik.apple.R.id.clear_button).visibility =
            if (displayStatus == View.VISIBLE) View.VISIBLE else View.GONE

        if (idx == -1) {
            receivedMemberList.add(evsavikEmployeeWithQB)
            // The count goes in brackets after the title; for example, adding to two picks shows
            // the title followed by "(3)".
            this.tvTitle.text =
                "${toolbarTitle}(${receivedMemberList.size})"
            receivedMemberGroupAdapter.add(
                ListOfAssignEmployeeItem(
                    evsavikEmployeeWithQB,
                    this
                )
            )
            if (receivedMemberList.size > 0) {
                add_chat_choosed_recyclerview.visibility = View.VISIBLE
                completeItem.isEnabled = true
            }

            // Any pick made here is a history entry, so it is tracked as a picked history row.
            historyMemberSelectedContainer.add(evsavikEmployeeWithQB)

            if (historyMemberSelectedContainer.isNotEmpty()) {
                clear_all_text.visibility = View.GONE
            }
        } else {
            receivedMemberGroupAdapter.removeGroup(idx)
            receivedMemberList.removeAt(idx)
            // Removing the last pick brings back the plain title with no count.
            this.tvTitle.text =
                if (receivedMemberList.size == 0) toolbarTitle else "${toolbarTitle}(${receivedMemberList.size})"
            if (receivedMemberList.size == 0) {
                add_chat_choosed_recyclerview.visibility = View.GONE
                completeItem.isEnabled = false
            }

            historyMemberSelectedContainer.remove(evsavikEmployeeWithQB)

            if (historyMemberSelectedContainer.isEmpty()) {
                clear_all_text.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Appends one row per history entry, flagged true when that employee is already picked. It
     * never clears the adapter, so callers that rebuild must clear it first.
     */
    private fun listHistoryMember() {
        if (historyMember.isNotEmpty()) {
            historyMember.forEach {
                if (receivedMemberList.indexOf(it) != -1) {
                    historyGroupAdapter.add(
                        HistoryEmployeeListItem(
                            it,
                            this,
                            true,
                            this@AddMeetingMemberMainActivity
                        )
                    )
                } else {
                    historyGroupAdapter.add(
                        HistoryEmployeeListItem(
                            it,
                            this,
                            false,
                            this@AddMeetingMemberMainActivity
                        )
                    )
                }
            }
        }
    }

    /**
     * Removes the entry from the list, from the picked set and from stored history. The adapter is
     * then rebuilt in full, so positions line up with historyMember again. A pick of that employee
     * stays in receivedMemberList.
     */
    override fun removeHistoryItem(
        sender: HistoryEmployeeListItem,
        position: Int,
        evsavikEmployeeWithQB: EvsavikEmployeeWithQB
    ) {
        Log.d(TAG, "remove position: $position")


        historyGroupAdapter.removeGroup(position)
        historyMember.remove(evsavikEmployeeWithQB)
        historyMemberSelectedContainer.remove(evsavikEmployeeWithQB)
        userDataManager.removeChatHistory(
            SHARE_PREFERENCE_CHATEMPLOYEELIST,
            evsavikEmployeeWithQB
        )

        // This visibility rule is the same as the one in handleSelectedMember.
        if (historyMemberSelectedContainer.isEmpty()) {
            clear_all_text.visibility = View.VISIBLE
        } else {
            clear_all_text.visibility = View.GONE
        }

        historyGroupAdapter.clear()
        listHistoryMember()
    }

    /**
     * Rebuilds the pick rows from receivedMemberList. For each pick that is also in history, it
     * marks the history row through the shared index and adds it to the picked set. It touches
     * completeItem, so it must run after the menu is created.
     */
    private fun listReceivedMember() {
        receivedMemberGroupAdapter.clear()
        if (receivedMemberList.size != 0) {
            add_chat_choosed_recyclerview.visibility = View.VISIBLE
            completeItem.isEnabled = true

            receivedMemberList.forEach {
                receivedMemberGroupAdapter.add(ListOfAssignEmployeeItem(it, this))

                val index = historyMember.indexOf(it)

                if (index != -1) {
                    val item =
                        historyGroupAdapter.getItem(index) as HistoryEmployeeListItem
                    item.itemSelected()
                }


                val containerIndex = historyMemberSelectedContainer.indexOf(it)

                // The membership check keeps the set from gaining employees that are not in
                // history.
                if (containerIndex == -1 && index != -1) {
                    historyMemberSelectedContainer.add(it)
                }
            }
        } else {
            add_chat_choosed_recyclerview.visibility = View.GONE
            completeItem.isEnabled = false
        }

        if (historyMemberSelectedContainer.isNotEmpty()) {
            clear_all_text.visibility = View.GONE
        }

    }

    /**
     * completeItem is assigned only here. setupMember runs from this method because it enables
     * completeItem, so seeding the lists waits until the menu exists.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        completeItem = menu!!.findItem(R.id.task_complete)
        completeItem.isEnabled = false

        setupMember()

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * In member mode, the existing MemberHelper members start as picks. The history rows are then
     * built and flagged against them. In the other modes the picks start empty.
     */
    private fun setupMember() {
        if (type == TYPE_OF_MEMBER) {
            if (MemberHelper.members.isNotEmpty()) {
                add_chat_choosed_recyclerview.visibility = View.VISIBLE
                completeItem.isEnabled = true
            }

            MemberHelper.members.forEach {
                receivedMemberList.add(it)
                receivedMemberGroupAdapter.add(ListOfAssignEmployeeItem(it, this))
            }

        }
        listHistoryMember()
    }

    /**
     * The custom layout abs_layout provides tvTitle, which the other methods update with the pick
     * count.
     */
    private fun initialAppBar() {
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.tvTitle.text = toolbarTitle
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                true
            }
            R.id.task_complete -> {
                taskComplete()

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The single-pick modes take the first pick. Chairman and both assign modes store it in
     * MemberHelper.chairman, record mode in MemberHelper.record, and that employee is removed from
     * the members. Member mode replaces the members with the picks. Every pick is then appended to
     * stored history, and the caller gets RESULT_OK with no data.
     */
    private fun taskComplete() {
        if (type == TYPE_OF_CHAIRMAN) {
            val chairman = receivedMemberList.first()
            MemberHelper.chairman = chairman
            MemberHelper.removeMember(chairman)
        } else if (type == TYPE_OF_RECORD) {
            val record = receivedMemberList.first()
            MemberHelper.record = record
            MemberHelper.removeMember(record)
        } else if (type == TYPE_OF_ASSIGN || type == TYPE_OF_PROJECT_ASSIGN) {
            val assignMember = receivedMemberList.first()
            MemberHelper.chairman = assignMember
            MemberHelper.removeMember(assignMember)
        } else if (type == TYPE_OF_MEMBER) {
            MemberHelper.clearMembers()

            receivedMemberList.forEach {
                // The comparison with true treats a null answer as not chairman and not record, so
                // those employees are kept as members.
                if (MemberHelper.isChairman(it) != true && MemberHelper.isRecord(it) != true) {
                    MemberHelper.setMember(it)
                }
            }
        }

        receivedMemberList.forEach {
            userDataManager.postChatHistoryUser(SHARE_PREFERENCE_CHATEMPLOYEELIST, it)
        }

        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * No result is set on this path, so the caller receives Activity's default RESULT_CANCELED.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    /**
     * startForResult puts the mode string under REQUEST_TYPE, which onCreate reads. REQ_MEMBER is
     * also the request code used when opening ChooseManagerActivity.
     */
    companion object {
        fun startForResult(activity: Activity, code: Int, type: String) {
            val intent = Intent(activity, AddMeetingMemberMainActivity::class.java)
            intent.putExtra(REQUEST_TYPE, type)
            activity.startActivityForResult(intent, code)
        }

        val TYPE_OF_CHAIRMAN = "type_of_chairman"
        val TYPE_OF_RECORD = "type_of_record"
        val TYPE_OF_MEMBER = "type_of_member"
        val TYPE_OF_ASSIGN = "type_of_assign"
        val TYPE_OF_PROJECT_ASSIGN = "type_of_project_assign"

        var REQ_CHAIRMAN = 800
        var REQ_RECORD = 801
        var REQ_MEMBER = 802
        var REQ_ASSIGN = 803
        var REQ_PROJECT_ASSIGN = 804
    }
}
