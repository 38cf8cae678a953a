/*
 * Shows the members of a group chat dialog passed in through the intent, owner first, and lets the
 * list be filtered by name or email, grown through AddChatActivity, or shrunk by selecting members
 * in edit mode. Every membership change takes the same path:
 * EricChatHelper.updateEricDialogMembers, then a system message posted to the dialog, then
 * callPushNotification, which sends an HTTP notification to the other occupants and finishes with
 * RESULT_OK carrying the updated dialog. The menu handler, the list click listener and
 * startEditMode share sortedUsers, selectedUsers, editMode and removeMode. editMenuItem is only
 * set once the options menu exists.
 */
package com.evsavik.apple.evsavik_mis.senses.chat.group

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.ActionBar

import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.ADD_MEMBER
import com.evsavik.apple.evsavik_mis.extension.GROUP_MEMBER
import com.evsavik.apple.evsavik_mis.extension.UPDATED_GROUP_DIALOG
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.helper.eric.getEricOccupantsNamesStringFromList
import com.evsavik.apple.evsavik_mis.helper.eric.getQbIdsFromEricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricMemberList
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricMemberListWithSelector
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddChatActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_group_people.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class GroupPeopleActivity : BasicActivity() {

    companion object {
        /**
         * Request code for AddChatActivity; onActivityResult only acts on results carrying this
         * code.
         */
        var REQ_QBUSERS = 88

        /**
         * The caller later receives RESULT_OK with the updated dialog under ADD_MEMBER or
         * UPDATED_GROUP_DIALOG, depending on whether members were added or removed.
         */
        fun startForResult(activity: Activity, code: Int, dialog: EricDialog) {
            val intent = Intent(activity, GroupPeopleActivity::class.java)
            intent.putExtra(GROUP_MEMBER, dialog)
            activity.startActivityForResult(intent, code)
        }
    }

    internal val TAG = GroupPeopleActivity::class.java.simpleName
    /**
     * Occupants resolved through EricUsersHolder; drives the member count and is the base list
     * that addUsers extends.
     */
    private lateinit var orginUsers: List<EricUser>
    /**
     * Owner first, then everyone else; startEditMode relies on index 0 being the owner so that row
     * never gets a selector.
     */
    private val sortedUsers = mutableListOf<EricUser>()
    private var selectedUsers = mutableListOf<EricUser>()
    private lateinit var ericDialog: EricDialog
    private lateinit var userListAdapter: GroupAdapter<ViewHolder>
    private lateinit var filteredUserAdapter: GroupAdapter<ViewHolder>
    private var editMenuItem: MenuItem? = null
    /**
     * editMode is set while selector rows are shown; removeMode is set while at least one member
     * is selected, and both are read by onOptionsItemSelected.
     */
    private var editMode = false
    private var removeMode = false
    /**
     * Filled with the added or removed members' names just before the system message text is read.
     */
    internal var usersNames = ""
    /**
     * by lazy evaluates once, on first read, so the text holds usersNames as it was at that
     * moment.
     */
    internal val GROUP_ADD_MEMBER by lazy {
        "#@#upupdowndownleftleftrightrightabab-Join- $usersNames 加入了群組"
    }
    internal val GROUP_REMOVE_MEMBER by lazy {
        "#@#upupdowndownleftleftrightrightabab-Leave- $usersNames 退出群組"
    }
    private val client = ServerApi.evsavikHttpClient;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_people)

        // A swipe that closes the screen goes through onBackPressed, which finishes the activity;
        // returning false leaves Slidr's default handling in place.
        val config = SlidrConfig.Builder()
                .listener(object : SlidrListener{
                    override fun onSlideOpened() {
                    }

                    override fun onSlideClosed(): Boolean {
                        onBackPressed()
                        return false
                    }

                    override fun onSlideStateChanged(state: Int) {
                    }

                    override fun onSlideChange(percent: Float) {
                    }

                }).build()

        Slidr.attach(this, config)

        // The dialog arrives as a Parcelable under GROUP_MEMBER, as put there by startForResult.
        intent?.let {
            it.getParcelableExtra<EricDialog>(GROUP_MEMBER)?.let {
                ericDialog = it
            }
        }
        orginUsers = EricUsersHolder.getUsersByIds(ericDialog.occupant.map { it.user_id })
       try {
           // Example: occupants 5 (type 1), 7 and 9 give sortedUsers [5, 7, 9]; with no owner,
           // ownerId is 0, nothing is prepended and filterNot keeps every user whose id is not 0.
           val ownerId = getDialogOwnerId()
           if (ownerId != 0) {
               // A missing owner in EricUsersHolder makes !! throw a NullPointerException, a
               // RuntimeException, so the catch shows the toast and finishes.
               sortedUsers.add(EricUsersHolder.getUserById(ownerId)!!)
           }
           sortedUsers.addAll(orginUsers.filterNot { it.id == ownerId })

       } catch (e : RuntimeException ) {
           Toast.makeText(this, "Error occurred, Please inform MIS", Toast.LENGTH_LONG).show()
           finish()
       }
        // finish() only schedules closing, so these lines still run after the catch above.
        userListAdapter = GroupAdapter()
        filteredUserAdapter = GroupAdapter()
        initialAppBar()
        initUI()
        getUsersToDisplay()
    }

    // Returns 0 when the dialog has no owner occupant
    private fun getDialogOwnerId(): Int {
        // The owner is the first occupant whose type is 1.
        return ericDialog.occupant.filter {
            it.type == 1
        }.run {
            if (this.isNotEmpty()) this[0].user_id else 0
        }
    }

    private fun getUsersToDisplay() {
        // Rebuilds the list with plain, non-selectable rows, which also drops any selector rows
        // from edit mode.
        userListAdapter.clear()
        (sortedUsers).forEach {
            userListAdapter!!.add(EricMemberList(it, this))
        }

    }

    private fun initUI() {
        member_recyclerview.adapter = userListAdapter
        // The count comes from orginUsers, so it includes the owner.
        member_count.text = "${resources.getString(R.string.member_group)}(${orginUsers.size})"
        userListAdapter.setOnItemClickListener { item, view ->

            if (item is EricMemberList) return@setOnItemClickListener

            val item = item as EricMemberListWithSelector
            val user = item.user

            handleUserSelected(user, view)


        }

        // Leaves edit mode and drops any selection before opening the picker, so a pending removal
        // is discarded.
        add_member_btn.setOnClickListener {
            clearSelectedUser()

            AddChatActivity
                    .startForResult(this@GroupPeopleActivity, REQ_QBUSERS, ericDialog)
        }

        initSearchUserUI()

    }

    private fun initSearchUserUI() {
        search_et_group.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(query: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val query = query ?: ""

                // An empty query swaps the full adapter back in rather than filtering.
                if (query.isEmpty()) {
                    member_recyclerview.adapter = userListAdapter
                    return
                }

                filteredUserAdapter.clear()
                // Scans the rows currently in userListAdapter, plain or, in edit mode, selector
                // rows. Matching is case-sensitive: query "an" matches the name "Ryan" but not "Anna".
                for (i in 0 until userListAdapter.itemCount) {
                    userListAdapter.getItem(i).run {
                        val user = (this as? EricMemberListWithSelector)?.user ?: (this as EricMemberList).user
                        if (user.name.contains(query) || user.email.contains(query)) {
                            filteredUserAdapter.add(this)
                        }
                    }
                }
                member_recyclerview.adapter = filteredUserAdapter


            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_QBUSERS) {
            // The picker returns the chosen user ids as an int array under ADD_MEMBER.
            val selectedUserIds = data!!.getIntArrayExtra(ADD_MEMBER).toList()
            addUsers(selectedUserIds)
        }
    }

    private fun clearSelectedUser() {
        editMode = false
        removeMode = false
        // editMenuItem must already be set by onCreateOptionsMenu, or !! throws.
        editMenuItem!!.title = resources.getString(R.string.edit)
        getUsersToDisplay()
        selectedUsers.clear()
    }

    private fun handleUserSelected(user: EricUser, view: View) {

        // Toggles membership and the row's checkmark together; contains and remove depend on
        // EricUser equality.
        if (selectedUsers.contains(user)) {
            selectedUsers.remove(user)
            view.findViewById<ImageView>(R.id.status_selected).visibility = View.GONE

        } else {
            selectedUsers.add(user)
            view.findViewById<ImageView>(R.id.status_selected).visibility = View.VISIBLE
        }


        // With two members selected, the menu title becomes the remove string followed by "(2)";
        // clearing the last one turns it back into cancel.
        if (selectedUsers.size > 0) {
            removeMode = true
            editMenuItem!!.title = resources.getString(R.string.remove) + "(" + selectedUsers.size + ")"
        } else {
            removeMode = false
            editMenuItem!!.title = resources.getString(R.string.cancel)
        }
    }


    private fun initialAppBar() {
        // ActionBar
        // 把我們寫的Toolbar放進ActionBar位置
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        // ============== 設置返回鍵 =========================================
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        tvTitle.setText(R.string.chatting_group)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.top_edit_group, menu)
        editMenuItem = menu!!.findItem(R.id.edit_group_member)
        // Members other than the owner do not see the edit item.
        if ((MainActivity.currentEricUser.id) != getDialogOwnerId()) {
            editMenuItem?.isVisible = false
        }
        return super.onCreateOptionsMenu(menu)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                true
            }

            R.id.edit_group_member -> {

                Log.d(TAG, "clicked")

                // The first tap enters edit mode and shows cancel. A later tap with nothing
                // selected leaves edit mode. A later tap while removeMode is set stays in edit
                // mode and falls through to removeUsers below.
                if (!editMode) {
                    startEditMode()
                    editMode = true
                    item!!.title = resources.getString(R.string.cancel)
                } else {
                    if (!removeMode) {
                        editMode = false
                        item!!.title = resources.getString(R.string.edit)
                        getUsersToDisplay()
                    }
                }

                if (editMode && removeMode && selectedUsers.size > 0) {
                    this.removeUsers()
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun addUsers(selectedUserIds: List<Int>) {
        // The new occupant list is the current ids plus the picked ones, comma-joined: members 3
        // and 4 plus pick [8] give "3,4,8". Ids already present are not removed.
        val ids = orginUsers.map { it.id }.toMutableList()
        ids.addAll(selectedUserIds)
        val occupantIds = ids.joinToString(",")

        Log.d(TAG, occupantIds)

        EricChatHelper.updateEricDialogMembers(
                ericDialog,
                occupantIds,
                object : EricEntityCallback<EricDialog> {
                    override fun onSuccess(mEricDialog: EricDialog?) {
                        runOnUiThread {
                            // Only the newly added users are named in the system message.
                            val users = EricUsersHolder.getUsersByIds(selectedUserIds)
                            this@GroupPeopleActivity.usersNames = getEricOccupantsNamesStringFromList(users)

                            mEricDialog?.let { ericDialog ->
                                EricChatHelper.createDialogSystemMessage(
                                        ericDialog,
                                        GROUP_ADD_MEMBER,
                                        object : EricEntityCallback<EricMessage> {
                                            override fun onSuccess(p0: EricMessage?) {
                                                runOnUiThread {
                                                    try {
                                                        // The ADD_MEMBER key tells the caller the result
                                                        // came from an addition; any exception here is only
                                                        // printed and the screen stays open.
                                                        callPushNotification(
                                                                getQbIdsFromEricDialog(ericDialog),
                                                                ADD_MEMBER,
                                                                ericDialog
                                                        )
                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    }
                                                }
                                            }

                                            override fun onError(e: Exception?) {
                                                e?.printStackTrace()
                                            }

                                        })

                            }
                        }
                    }

                    // A failed update is only logged; the screen and its state stay unchanged.
                    override fun onError(e: Exception?) {
                        e?.printStackTrace()
                    }


                })
    }

    private fun removeUsers() {
        val userToDelete = selectedUsers.map { it.id }
        // Works from the dialog's occupant ids rather than sortedUsers: occupants 3, 4, 8 with 8
        // selected give "3,4".
        val currentMembers = ericDialog.occupant.map { it.user_id }.toMutableList()
        currentMembers.removeAll(userToDelete)
        val occupantIds = currentMembers.joinToString(",")

        EricChatHelper.updateEricDialogMembers(
                ericDialog,
                occupantIds,
                object : EricEntityCallback<EricDialog> {
                    override fun onSuccess(mEricDialog: EricDialog?) {
                        runOnUiThread {
                            // Only the removed users are named in the system message.
                            val users = EricUsersHolder.getUsersByIds(userToDelete)
                            this@GroupPeopleActivity.usersNames = getEricOccupantsNamesStringFromList(users)


                            mEricDialog?.let { ericDialog ->
                                EricChatHelper.createDialogSystemMessage(
                                        ericDialog,
                                        GROUP_REMOVE_MEMBER,
                                        object : EricEntityCallback<EricMessage> {
                                            override fun onSuccess(p0: EricMessage?) {
                                                runOnUiThread {
                                                    try {
                                                        // The result goes back under UPDATED_GROUP_DIALOG,
                                                        // unlike the ADD_MEMBER key used when adding.
                                                        callPushNotification(
                                                                getQbIdsFromEricDialog(ericDialog),
                                                                UPDATED_GROUP_DIALOG,
                                                                ericDialog
                                                        )
                                                    } catch (e: IndexOutOfBoundsException) {
                                                        e.printStackTrace()
                                                    }
                                                }

                                            }

                                            override fun onError(e: Exception?) {
                                                e?.printStackTrace()
                                            }

                                        })

                            }

                        }
                    }

                    // A failed update is only logged; the selection and edit mode stay as they
                    // were.
                    override fun onError(e: Exception?) {
                        e?.printStackTrace()
                    }


                })
    }

    /**
     * Needs a non-empty sortedUsers; index 0 is the owner and gets a plain row, every later user
     * gets a selector row.
     */
    private fun startEditMode() {
        userListAdapter.clear()

        userListAdapter.add(
                EricMemberList(sortedUsers[0], this))


        (1..sortedUsers.size - 1).forEach {
            userListAdapter!!
                    .add(EricMemberListWithSelector(sortedUsers[it], this))

        }
    }

    /**
     * Finishes the activity explicitly after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Sends a group-change push to every occupant except the current user, then returns the dialog
     * to the caller under intentKey and finishes.
     */
    internal fun callPushNotification(qbIds: List<Int>, intentKey: String, mEricDialog: EricDialog) {
        val userDeptCompany = MainActivity.currentEmployeeProfile!!.user_dept_name1
        // The current user is matched by original_id when it is set, otherwise by id.
        val users = qbIds.filter {
            if(MainActivity.currentEricUser.original_id.isNotEmpty()){
                it != MainActivity.currentEricUser.original_id.toInt()
            } else {
                it != MainActivity.currentEricUser.id
            }
        }.run {
            // With no other recipient there is nobody to notify, so the result is set and the
            // activity finishes straight away.
            if (this.isEmpty()) {
                val intent = Intent()
                        .putExtra(intentKey, mEricDialog)
                usersNames = ""
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            // Receivers become one comma-joined string: [12, 15] gives "12,15", and [12] gives
            // "12".
            if (this.size > 1) {
                this.joinToString(",")
            } else {
                this[0].toString()
            }
        }

        val type = "QBID"
        val notifyType = "Talk"
        val company = userDeptCompany
        val msg = resources.getString(R.string.group_changed_push)
        val subject = resources.getString(R.string.group_changed_push)
        val receiver = users


        // All parameters are appended directly to the query string of a POST to the notification
        // endpoint.
        val request = urlRequestBuilderForPost(
                "$YAMANIAPI/api/Notification?Type=$type" +
                        "&NotifyType=$notifyType" +
                        "&Comp=$company" +
                        "&Subject=$subject" +
                        "&Msg=$msg" +
                        "&Receiver=$receiver")

        // The call is asynchronous. The result is set and the activity finishes only in
        // onResponse; on failure the stack trace is printed and the screen stays open.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBodyString = response.getResponseBodyString()
                Log.d(TAG, responseBodyString)
                // OkHttp runs this callback on a background thread, so setResult and finish are
                // moved to the UI thread.
                runOnUiThread {
                    val intent = Intent()
                            .putExtra(intentKey, mEricDialog)
                    usersNames = ""
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }


        })
    }
}
