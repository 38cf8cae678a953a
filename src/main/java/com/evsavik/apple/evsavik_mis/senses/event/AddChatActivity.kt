/*
 * Lets the user pick chat members, either from a stored list of recent chat partners or through
 * ChooseManagerActivity, and then hands them on in one of two ways. If a dialog was passed in, it
 * returns the chosen members' Eric user ids to the caller so they can be added to that dialog.
 * Otherwise it starts MainActivity with those ids and a generated chat name. Three collections are
 * kept in step: historyMember matches historyGroupAdapter row by row, selectedMemberList matches
 * receivedMemberGroupAdapter group by group, and historyMemberSelectedContainer holds the selected
 * people who also appear in history. The intent flags must be read before the history is loaded,
 * and completeItem only exists once the options menu has been created.
 */
package com.evsavik.apple.evsavik_mis.senses.event

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.ADD_MEMBER
import com.evsavik.apple.evsavik_mis.extension.CALLING_FROM
import com.evsavik.apple.evsavik_mis.extension.CALLING_FROM_ADD_CHAT
import com.evsavik.apple.evsavik_mis.extension.FILTER_NO_ID_EMPLOYEE
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_CHAT_CREATE
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_CHAT_NAME
import com.evsavik.apple.evsavik_mis.extension.REQUREST_MEMBER_LIST
import com.evsavik.apple.evsavik_mis.extension.SELECTED_MEMBRER
import com.evsavik.apple.evsavik_mis.extension.SHARE_PREFERENCE_CHATEMPLOYEELIST
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.DeleteIconDelegate
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.HistoryEmployeeListItem
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.ListOfAssignEmployeeItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

/*
 * Holds intent extra key strings; only the users key is visible outside this file.
 */

private const val EXTRA_ERIC_DIALOG = "eric_dialog"
const val EXTRA_ERIC_USERS = "eric_users"

class AddChatActivity : BasicActivity(), DeleteIconDelegate {

    companion object {
        /**
         * The "eric_dialog" extra switches the screen into add-member mode, because onCreate sets
         * isAddExtraMemberToChat only when this extra is present.
         */
        fun startForResult(activity: Activity, code: Int, dialog: EricDialog) {
            val intent = Intent(activity, AddChatActivity::class.java)
            intent.putExtra("eric_dialog", dialog)
            activity.startActivityForResult(intent, code)
        }
    }

    private val TAG = AddChatActivity::class.java.simpleName
    private lateinit var historyGroupAdapter : GroupAdapter<ViewHolder>
    private lateinit var receivedMemberGroupAdapter : GroupAdapter<ViewHolder>

    /**
     * Row i of historyGroupAdapter shows historyMember[i], because listHistoryMember adds rows in
     * list order; click handlers use an index into this list as an adapter position.
     */
    private var historyMember = mutableListOf<EvsavikEmployeeWithQB>()
    /**
     * Holds the selected people who also appear in history; whether it is empty decides if
     * clear_all_text is shown.
     */
    private var historyMemberSelectedContainer = mutableSetOf<EvsavikEmployeeWithQB>()
    /**
     * Index i here is also group i of receivedMemberGroupAdapter, since both are added to and
     * removed from at the same index.
     */
    private var selectedMemberList = mutableListOf<EvsavikEmployeeWithQB>()

    /**
     * onActivityResult checks only resultCode, so this request code is never compared on return.
     */
    private var REQUEST_MEMBER = 201
    private lateinit var completeItem : MenuItem
    private lateinit var userDataManager : UserDataManager
    private var currentUser : Employee ?= null

    private var chatname = ""

    private var isAddExtraMemberToChat = false
    private var joinedEricChatMember = mutableListOf<EricUser>()
    private var ericDialog: EricDialog? = null

    private var filterNoIdEmployee = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_chat)


        // Resolves the dialog's occupant user ids to EricUser objects so that initHistoryMember
        // can leave current members out of the history list.
        intent.getParcelableExtra<EricDialog>("eric_dialog")?.let {
            this.ericDialog = it
            joinedEricChatMember.addAll(EricUsersHolder.getUsersByIds(it.occupant.map {
                it.user_id
            }.toMutableList()))
            isAddExtraMemberToChat = true
        }

        // Defaults to false when the extra is absent; this flag takes priority over add-member
        // mode when history is filtered.
        intent?.let {
            filterNoIdEmployee = it.getBooleanExtra(FILTER_NO_ID_EMPLOYEE, false)
        }

        // Assumes MainActivity has already loaded the current profile; the !! throws if it is
        // null.
        this@AddChatActivity.currentUser = MainActivity.currentEmployeeProfile!!
        this@AddChatActivity.userDataManager = UserDataManager(this@AddChatActivity)
        this@AddChatActivity.historyGroupAdapter = GroupAdapter()
        this@AddChatActivity.receivedMemberGroupAdapter = GroupAdapter()

        // Must run after both flags are read, because the filtering depends on them, and before
        // listHistoryMember, which turns historyMember into rows.
        initHistoryMember()
        initialAppBar()
        initialUI()
        listHistoryMember()

    }

    private fun initHistoryMember(){
        //get the recent chat users from storage
        val getHistoryFromStorage = userDataManager.getChatHistoryUser(SHARE_PREFERENCE_CHATEMPLOYEELIST)

        Log.d(TAG, getHistoryFromStorage.toString())


        val gson = GsonBuilder().create()

        getHistoryFromStorage.forEach {item->

            val _item = gson.fromJson(item, EvsavikEmployeeWithQB::class.java)

            // With filterNoIdEmployee set, only entries that have a quickBlox_ID and are not the
            // current user's account are kept. In add-member mode, entries already in the dialog
            // are dropped as well. In every other case all entries are kept.
            if(filterNoIdEmployee){
                if(_item.quickBlox_ID.isNotEmpty() && _item.user_Account != MainActivity.currentEmployeeProfile!!.user_Account)
                    historyMember.add(_item)
            }else if(isAddExtraMemberToChat){
                // Occupant ids are compared as strings against quickBlox_ID. For example,
                // occupants 12 and 40 give "12" and "40", so a history entry with quickBlox_ID
                // "40" is skipped. The list is rebuilt for every history item.
                if(!joinedEricChatMember.map {
                        it.id.toString()
                }.contains(_item.quickBlox_ID ) &&_item.quickBlox_ID.isNotEmpty() && _item.user_Account != MainActivity.currentEmployeeProfile!!.user_Account){
                    historyMember.add(_item)
                }
            }else{
                historyMember.add(_item)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any RESULT_OK is handled, whatever the request. The data is expected to carry an array
        // of employees under REQUREST_MEMBER_LIST.
        when(resultCode){
            RESULT_OK ->{
                val selectedMember = (data?.getSerializableExtra(REQUREST_MEMBER_LIST) as Array<EvsavikEmployeeWithQB>).toList()
                // History rows are rebuilt from scratch and the selection marks are cleared, so
                // that listReceivedMember can mark again exactly the rows whose person was
                // returned.
                historyGroupAdapter.clear()
                historyMemberSelectedContainer.clear()
                listHistoryMember()
                selectedMemberList.clear()
                selectedMemberList.addAll(selectedMember)
                listReceivedMember()

                // With no history rows, the clear-all link has nothing to clear, so it is hidden.
                if (historyMember.isEmpty()){
                    findViewById<TextView>(com.evsavik.apple.R.id.clear_all_text).visibility = View.GONE
                }
                // Completes at once, so confirming in the picker creates the chat or returns the
                // members without a tap on the menu item.
                taskComplete()
            }
        }
    }

    //region initialAppBar
    private fun initialAppBar() {
        supportActionBar?.apply {
            // Uses the custom abs_layout bar; its tvTitle is then set to the add-chat title.
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)

            findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle).text = getString(R.string.add_chat)
        }
    }
    //endregion

    //region initialUI
    private fun initialUI() {

        findViewById<RecyclerView>(com.evsavik.apple.R.id.add_chat_list_recyclerview).adapter = historyGroupAdapter
        findViewById<RecyclerView>(com.evsavik.apple.R.id.add_chat_choosed_recyclerview).adapter = receivedMemberGroupAdapter

        // Sends the current selection as a serializable ArrayList so the picker can show it
        // already selected. "chatType" is added only when no-id filtering is off, and the dialog
        // is added only in add-member mode.
        findViewById<ConstraintLayout>(com.evsavik.apple.R.id.findpeople_btn).setOnClickListener {
            val intent = Intent(this@AddChatActivity, ChooseManagerActivity::class.java)
            intent.putExtra(CALLING_FROM, CALLING_FROM_ADD_CHAT)
            intent.putExtra(SELECTED_MEMBRER, ArrayList(selectedMemberList))
            if(!filterNoIdEmployee){
                intent.putExtra("chatType", "Chat")
            }

            if(ericDialog!=null){
                intent.putExtra("eric_users",ericDialog)
            }


            startActivityForResult(intent,REQUEST_MEMBER)
        }

        // A tap toggles the row. The current visibility of the selected icon is flipped, and the
        // clear button is given the opposite state. Whether the person is already in
        // selectedMemberList then decides whether to add or remove them.
        historyGroupAdapter?.setOnItemClickListener{item, view ->
            val position = historyGroupAdapter.getAdapterPosition(item)
            val _item = item as HistoryEmployeeListItem
            val evsavikEmployeeWithQB = _item.evsavikEmployeeWithQB

            val isSelected = view.findViewById<ImageView>(com.evsavik.apple.R.id.add_chat_row_status_selected).visibility
            view.findViewById<ImageView>(com.evsavik.apple.R.id.add_chat_row_status_selected).visibility = if (isSelected == View.VISIBLE) View.GONE else View.VISIBLE
            view.findViewById<ImageButton>(com.evsavik.apple.R.id.clear_button).visibility = if (isSelected == View.VISIBLE) View.VISIBLE else View.GONE

            // This index doubles as the group position in receivedMemberGroupAdapter, which lets
            // removeGroup(isExists) drop the matching chip.
            val isExists = selectedMemberList.indexOf(evsavikEmployeeWithQB)
            if (isExists == -1){
                selectedMemberList.add(evsavikEmployeeWithQB)


                receivedMemberGroupAdapter.add(ListOfAssignEmployeeItem(evsavikEmployeeWithQB,this))
                if (selectedMemberList.size > 0){
                    findViewById<RecyclerView>(com.evsavik.apple.R.id.add_chat_choosed_recyclerview).visibility = View.VISIBLE
                    completeItem.isEnabled = true
                }
                historyMemberSelectedContainer.add(evsavikEmployeeWithQB)
                Log.d(TAG,"add item ~ when clicked " + historyMemberSelectedContainer.toString())
                // The clear-all link stays hidden while any history row is selected and comes back
                // once none is.
                if (!historyMemberSelectedContainer.isEmpty())
                    findViewById<TextView>(com.evsavik.apple.R.id.clear_all_text).visibility = View.GONE
            }else{
                receivedMemberGroupAdapter.removeGroup(isExists)
                selectedMemberList.removeAt(isExists)
                if (selectedMemberList.size == 0) {
                    findViewById<RecyclerView>(com.evsavik.apple.R.id.add_chat_choosed_recyclerview).visibility = View.GONE
                    completeItem.isEnabled = false
                }
                historyMemberSelectedContainer.remove(evsavikEmployeeWithQB)
                Log.d(TAG,"remove item ~ when clicked " + historyMemberSelectedContainer.toString())

                if (historyMemberSelectedContainer.isEmpty())
                    findViewById<TextView>(com.evsavik.apple.R.id.clear_all_text).visibility = View.VISIBLE
            }
        }

        // Tapping a chip removes it by its index in selectedMemberList. If the person is also in
        // history, the row at the same index in historyMember is unmarked, which relies on the
        // adapter order matching that list.
        receivedMemberGroupAdapter?.setOnItemClickListener { item, view ->
            val _item = item as ListOfAssignEmployeeItem
            val evsavikEmployeeWithQB = _item.evsavikEmployeeWithQB
            val index = selectedMemberList.indexOf(evsavikEmployeeWithQB)
            receivedMemberGroupAdapter.removeGroup(index)
            selectedMemberList.removeAt(index)

            val index1 = historyMember.indexOf(evsavikEmployeeWithQB)
            if (index1 != -1){
                val itemAtIndex = historyGroupAdapter.getItem(index1)
                (itemAtIndex as HistoryEmployeeListItem).changeStatus()
            }

            if (selectedMemberList.size == 0) {
                findViewById<RecyclerView>(com.evsavik.apple.R.id.add_chat_choosed_recyclerview).visibility = View.GONE
                completeItem.isEnabled = false
            }

            if (historyMemberSelectedContainer.indexOf(evsavikEmployeeWithQB) != -1) {
                historyMemberSelectedContainer.remove(evsavikEmployeeWithQB)

                if (historyMemberSelectedContainer.isEmpty())
                    findViewById<TextView>(com.evsavik.apple.R.id.clear_all_text).visibility = View.VISIBLE
            }

        }

        // Wipes in-memory history, its rows and the stored list. selectedMemberList and the chips
        // are left as they are.
        findViewById<TextView>(com.evsavik.apple.R.id.clear_all_text).setOnClickListener {
            historyMemberSelectedContainer.clear()
            historyMember.clear()
            historyGroupAdapter.clear()
            userDataManager.removeAllChatHistory(SHARE_PREFERENCE_CHATEMPLOYEELIST)
        }
    }
    //endregion

    //region listHistoryMember
    private fun listHistoryMember() {
        // Only appends rows, so callers clear historyGroupAdapter first to avoid duplicates. The
        // activity is passed in as the row's delete delegate.
        if (!historyMember.isEmpty()) {
            historyMember.forEach {
                historyGroupAdapter.add(HistoryEmployeeListItem(it,this,false,this))
            }
        }

    }

    /**
     * Called from a row's delete icon. The person is removed from the adapter, historyMember, the
     * selection container and storage. The adapter is then rebuilt from historyMember, so the
     * remaining rows line up again with list indexes.
     */
    override fun removeHistoryItem(sender: HistoryEmployeeListItem, position: Int, evsavikEmployeeWithQB: EvsavikEmployeeWithQB) {
        Log.d(TAG,"remove position: " + position)
        historyGroupAdapter.removeGroup(position)
        historyMember.remove(evsavikEmployeeWithQB)
        historyMemberSelectedContainer.remove(evsavikEmployeeWithQB)
        userDataManager.removeChatHistory(SHARE_PREFERENCE_CHATEMPLOYEELIST,evsavikEmployeeWithQB)
        if (historyMemberSelectedContainer.isEmpty())
            findViewById<TextView>(com.evsavik.apple.R.id.clear_all_text).visibility = View.VISIBLE
        else
            findViewById<TextView>(com.evsavik.apple.R.id.clear_all_text).visibility = View.GONE

        historyGroupAdapter.clear()
        listHistoryMember()
        historyMemberSelectedContainer.forEach {
            val indexOf = historyMember.indexOf(it)
            if (indexOf != -1)
                (historyGroupAdapter.getItem(indexOf) as HistoryEmployeeListItem).itemSelected()
        }
    }
    //endregion

    //region listReceivedMember
    private fun listReceivedMember() {
        // Rebuilds all chips from selectedMemberList and marks the matching history rows. Example:
        // selected [A, B] with history [B, C] gives chips A and B, marks row 0 (B) and adds B to
        // historyMemberSelectedContainer.
        receivedMemberGroupAdapter.clear()
        if (selectedMemberList.size != 0){
            findViewById<RecyclerView>(com.evsavik.apple.R.id.add_chat_choosed_recyclerview).visibility = View.VISIBLE
            completeItem.isEnabled = true
            selectedMemberList.forEach {item ->
                receivedMemberGroupAdapter.add(ListOfAssignEmployeeItem(item,this))
                val indexOf = historyMember.indexOf(item)
                if (indexOf != -1 ) {
                    (historyGroupAdapter.getItem(indexOf) as HistoryEmployeeListItem).itemSelected()
                }

                if (historyMemberSelectedContainer.indexOf(item) == -1){
                    if (indexOf != -1)
                        historyMemberSelectedContainer.add(item)
                }
            }
        }
        else{
            findViewById<RecyclerView>(com.evsavik.apple.R.id.add_chat_choosed_recyclerview).visibility = View.GONE
            completeItem.isEnabled = false
        }

        if (!historyMemberSelectedContainer.isEmpty())
            findViewById<TextView>(com.evsavik.apple.R.id.clear_all_text).visibility = View.GONE
    }
    //endregion

    //region onCreateOptionsMenu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_menu,menu)
        // The completion item starts disabled. The selection handlers enable it once at least one
        // member is chosen and disable it when the selection becomes empty.
        completeItem = menu!!.findItem(R.id.task_complete)
        completeItem.isEnabled = false
        return super.onCreateOptionsMenu(menu)
    }
    //endregion

    //region onOptionsItemSelected
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only task_complete is handled here; every other item, including home/up, goes to the
        // superclass.
        when(item?.itemId){
            R.id.task_complete ->{
                taskComplete()
            }
        }

        return super.onOptionsItemSelected(item)
    }
    //endregion

    //region taskComplete
    private fun taskComplete() {

        // The mode picks the completion path. Any exception is caught and logged, a toast is
        // shown, and the screen stays open.
        if(isAddExtraMemberToChat){
            try {
                passSelectedUserToAddNewMember()
            }catch (exception : Exception){
                exception.printStackTrace()
                Toast.makeText(this,"Error, someone doesn't have QBID",Toast.LENGTH_SHORT).show()

            }
        }else {
            try {
                passSelectedUserForNewCreate()
            } catch (exception: Exception) {
                exception.printStackTrace()
                Toast.makeText(this,"Error, someone doesn't have QBID",Toast.LENGTH_SHORT).show()
            }
        }
    }
    //endregion

    private fun passSelectedUserToAddNewMember() {

        val selectedUserQBIdList = mutableListOf<String>()
        selectedMemberList.forEach {
            selectedUserQBIdList.add(it.quickBlox_ID)
        }

        // Maps the selected employees to Eric users through EricUsersHolder, and their ids become
        // the result.
        val ericUsers = EricUsersHolder.getEricUsersByQbId2(selectedMemberList)
        val IntArray = mutableListOf<Int>()
        ericUsers.forEach { IntArray.add(it.id) }

        // Each chosen person is saved to chat history so they are offered again on the next visit.
        selectedMemberList.forEach {
            userDataManager.postChatHistoryUser(SHARE_PREFERENCE_CHATEMPLOYEELIST,it)
        }

        // The caller reads the ids from ADD_MEMBER as an IntArray.
        setResult(Activity.RESULT_OK,Intent().putExtra(ADD_MEMBER,IntArray.toIntArray()))
        finish()
    }

    private fun passSelectedUserForNewCreate() {

        // Naming rules: one member gives just that member's name, and two give "Me,A,B", where Me
        // is the current user. Three or more list the current user and the first three members,
        // then always add ",...". For example, A, B, C and D give "Me,A,B,C,...". With an empty
        // selection the last branch indexes past the list, and taskComplete's handler catches the
        // exception.
        if (selectedMemberList.size == 1){
            chatname = selectedMemberList[0].user_Name
        }else if (selectedMemberList.size == 2){
            //for chat name
            chatname = MainActivity.currentEmployeeProfile!!.user_name + ","
            for(i in 0..1){
                chatname += selectedMemberList[i].user_Name
                if (i != 1)
                    chatname+= ","
            }
        }else{
            //for chat name
            chatname = MainActivity.currentEmployeeProfile!!.user_name + ","
            for(i in 0..2){
                chatname+= selectedMemberList[i].user_Name
                if (i != 2)
                    chatname+= ","
            }

            if (selectedMemberList.size > 2){
                chatname+=",..."
            }

        }
        // History is saved before the Eric ids are looked up, so the chosen people are stored even
        // if a later step throws.
        selectedMemberList.forEach {
            userDataManager.postChatHistoryUser(SHARE_PREFERENCE_CHATEMPLOYEELIST,it)
        }

        val ericUsers = EricUsersHolder.getEricUsersByQbId2(selectedMemberList)
        val IntArray = mutableListOf<Int>()
        ericUsers.forEach { IntArray.add(it.id) }


        // Unlike add-member mode, no result is set; MainActivity is started with the ids and the
        // name under FROM_ADD_CHAT_CREATE and FROM_ADD_CHAT_NAME, and this screen then finishes.
        startActivity(Intent(this,MainActivity::class.java)
            .putExtra(FROM_ADD_CHAT_CREATE,IntArray.toIntArray())
            .putExtra(FROM_ADD_CHAT_NAME,chatname)
        )


        finish()

    }


}
