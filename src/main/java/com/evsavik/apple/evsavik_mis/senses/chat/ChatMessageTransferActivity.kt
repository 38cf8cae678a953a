/*
 * Lets the user pick forwarding targets for one chat message, either employees from a stored
 * history list or a chooser screen, or chat dialogs from a dialog picker, and then forwards the
 * message through EricChatHelper.transferEricMessage. All picks live in one shared list,
 * transferChatContents, which holds both EvsavikEmployeeWithQB and EricDialog entries. The chip
 * adapter receivedMemberGroupAdapter mirrors that list position for position, and
 * historyGroupAdapter mirrors historyMember in the same way, so removals by index depend on both
 * pairs staying aligned. completeItem is assigned only in onCreateOptionsMenu, so the selection
 * handlers assume the menu already exists. On success the forwarded messages go back to the caller
 * as the activity result.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView

import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.REQUREST_MEMBER_LIST
import com.evsavik.apple.evsavik_mis.extension.SHARE_PREFERENCE_CHATEMPLOYEELIST
import com.evsavik.apple.evsavik_mis.extension.TRANSFER_ERIC_MESSAGES
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.TransferHolder
import com.evsavik.apple.evsavik_mis.model.GroupieTransfer
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.data.eric.TransferChatContent
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.DeleteIconDelegate
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.HistoryEmployeeListItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.event.ChooseManagerActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import kotlinx.android.synthetic.main.activity_chat_message_transfer.*

/*
 * String keys for a dialog id and a message id, visible only within this file.
 */

private const val DIALOG_ID = "dialog_id"

private const val MESSAGE_ID = "message_id"

class ChatMessageTransferActivity : BasicActivity(), DeleteIconDelegate {

    private val TAG = ChatMessageTransferActivity::class.java.simpleName

    private lateinit var historyGroupAdapter: GroupAdapter<ViewHolder>
    private lateinit var receivedMemberGroupAdapter: GroupAdapter<ViewHolder>
    // The order matters because the chip at position i in receivedMemberGroupAdapter stands for
    // the entry at index i here; the history click handler removes by that shared index.
    private var transferChatContents: MutableList<TransferChatContent> = ArrayList()
    // Index i here matches row i of historyGroupAdapter, since listHistoryMember adds the rows in
    // this order; lookups at 240 and 305 rely on that.
    private var historyMember: MutableList<EvsavikEmployeeWithQB> = ArrayList()
    // Holds the history members currently ticked; whether it is empty decides when clear_all_text
    // is shown.
    private var historyMemberSelectedContainer: MutableSet<EvsavikEmployeeWithQB> = mutableSetOf()
    private var REQUEST_MEMBER = 959
    private lateinit var userDataManager: UserDataManager
    // This is assigned in onCreateOptionsMenu, so a handler that touches it before the menu is
    // created throws UninitializedPropertyAccessException.
    private lateinit var completeItem: MenuItem


    // Both ids are read from the launching intent and default to 0 when the extra is absent; they
    // are passed unchanged to the transfer call.
    private var dialogId: Int = 0
    private var messageId: Int = 0
    private var REQUSET_DIALOG = 449

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_message_transfer)

        dialogId = intent.getIntExtra("dialog_id", 0)
        messageId = intent.getIntExtra("message_id", 0)

        userDataManager = UserDataManager(this)
        historyGroupAdapter = GroupAdapter()
        receivedMemberGroupAdapter = GroupAdapter()
        // initHistoryMember must run before listHistoryMember, because the rows are built from
        // historyMember.
        initHistoryMember()
        initialAppBar()
        initialUI()
        listHistoryMember()
    }


    private fun initHistoryMember() {
        // Each stored entry is a JSON string that is parsed into a EvsavikEmployeeWithQB below.
        val historyMemberSet = userDataManager.getChatHistoryUser(SHARE_PREFERENCE_CHATEMPLOYEELIST)

        Log.d(TAG, "$historyMemberSet")

        val gson = GsonBuilder().create()
        historyMemberSet.forEach {
            val member = gson.fromJson(it, EvsavikEmployeeWithQB::class.java)
            // Skips entries with an empty quickBlox_ID and the signed-in user; the !! throws
            // NullPointerException if MainActivity.currentEmployeeProfile is not set.
            if (member.quickBlox_ID.isNotEmpty() && member.user_Account != MainActivity.currentEmployeeProfile!!.user_Account) {
                historyMember.add(member)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Both branches replace only their own kind of entry and keep the other kind, then
            // rebuild the chips.
            if (requestCode == REQUEST_MEMBER) {

                // The member chooser returns its whole current selection as an array under
                // REQUREST_MEMBER_LIST, not just the additions.
                val employeelist = data?.getSerializableExtra(REQUREST_MEMBER_LIST)
                        as Array<EvsavikEmployeeWithQB>


                updateTransferContentsFromMemberChoose(employeelist.toList())
                updateReceivedGroup()
                historyMemberSelectedContainer.clear()
                historyGroupAdapter.clear()
                listHistoryMember()
                listReceivedMember()
                clear_all_text.visibility = if (historyMemberSelectedContainer.isEmpty()) View.VISIBLE else View.GONE

            } else if (requestCode == REQUSET_DIALOG) {
                val dialogList = data?.getParcelableArrayListExtra<EricDialog>("request_dialog_list")?.toList()


                updateTransferContentsFromDialogRequest(dialogList as List<TransferChatContent>)
                updateReceivedGroup()
            }
        }
    }


    // Puts the chooser's employees first and keeps the existing dialogs, e.g. [A, D1] with result
    // [B, C] becomes [B, C, D1]. An employee ticked from history who is missing from the result is
    // dropped from the list.
    private fun updateTransferContentsFromMemberChoose(employeelist: List<TransferChatContent>) {
        val dialogList = transferChatContents.filterIsInstance<EricDialog>()
        transferChatContents.clear()
        transferChatContents.addAll(employeelist)
        transferChatContents.addAll(dialogList)

    }

    // Keeps the employees and swaps in the new dialogs, e.g. [A, D1] with result [D2] becomes [A,
    // D2].
    private fun updateTransferContentsFromDialogRequest(dialogList: List<TransferChatContent>) {
        val employeeList = transferChatContents.filterIsInstance<EvsavikEmployeeWithQB>()
        transferChatContents.clear()
        transferChatContents.addAll(employeeList)
        transferChatContents.addAll(dialogList)
    }

    // Rebuilding every chip from transferChatContents keeps adapter positions aligned with list
    // indices after a bulk replace.
    private fun updateReceivedGroup() {
        // 重新render GroupieAdapter, 達到動態更新.
        receivedMemberGroupAdapter.clear()

        transferChatContents.forEach {
            receivedMemberGroupAdapter.add(GroupieTransfer(it, this))
        }

        if (receivedMemberGroupAdapter.itemCount != 0) {
            add_chat_choosed_recyclerview.visibility = View.VISIBLE
        } else {
            add_chat_choosed_recyclerview.visibility = View.GONE
        }
        completeItem.isEnabled = !transferChatContents.isEmpty()

    }


    private fun initialAppBar() {

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // The title view comes from the custom abs_layout set just above.
        val actionBarTitle = findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)
        actionBarTitle.setText(R.string.transfer_opponent)

    }

    private fun initialUI() {

        add_chat_list_recyclerview.adapter = historyGroupAdapter
        add_chat_choosed_recyclerview.adapter = receivedMemberGroupAdapter


        // 找人按鈕.
        findpeople_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The current employee picks are passed so the chooser can start with them;
                // chooseType tells the chooser which screen called it.
                val employeelist = transferChatContents.filterIsInstance<EvsavikEmployeeWithQB>()
                employeelist.let {
                    ChooseManagerActivity.startForResult(this@ChatMessageTransferActivity, REQUEST_MEMBER, chooseType, it.toMutableList())
                }
            }
        })

        //找聊天室按鈕.
        find_chatroom_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the current dialog picks and this message's dialogId to the dialog
                // picker.
                val dialogList = transferChatContents.filterIsInstance<EricDialog>()
                dialogList.let {
                    ChatDialogListActivity.startForResult(this@ChatMessageTransferActivity, REQUSET_DIALOG, dialogId, it.toMutableList())
                }

            }

        })

        historyGroupAdapter.setOnItemClickListener { item, view ->
            val index = historyGroupAdapter.getAdapterPosition(item)
            val data = (item as HistoryEmployeeListItem).evsavikEmployeeWithQB
            // The old visibility is read first, so the checkmark and clear_button always flip to
            // opposite states.
            val selectedDisplay = view.findViewById<ImageView>(com.evsavik.apple.R.id.add_chat_row_status_selected).visibility
            view.findViewById<ImageView>(com.evsavik.apple.R.id.add_chat_row_status_selected).visibility = if (selectedDisplay == View.VISIBLE) View.GONE else View.VISIBLE

            view.findViewById<ImageButton>(com.evsavik.apple.R.id.clear_button).visibility = if (selectedDisplay == View.VISIBLE) View.VISIBLE else View.GONE

            // 暫代一個pivot. add , or remove 的依據.
            val indexNotSelect = transferChatContents.indexOf(data)

            if (indexNotSelect == -1) {
                // The entry is appended to both the list and the adapter so their positions stay
                // aligned.
                transferChatContents.add(data)
                receivedMemberGroupAdapter.add(GroupieTransfer(data, this))
                if (transferChatContents.size > 0) {
                    add_chat_choosed_recyclerview.visibility = View.VISIBLE
                    completeItem.isEnabled = true

                }

                historyMemberSelectedContainer.add(data)
                Log.d(TAG, "add item ~ when clicked ${historyMemberSelectedContainer.toString()}")
                if (historyMemberSelectedContainer.isNotEmpty()) {
                    clear_all_text.visibility = View.GONE
                }
                completeItem.isEnabled = true
            } else {
                // Removes the chip at the same index as the list entry, which works only while the
                // two stay aligned.
                receivedMemberGroupAdapter.removeGroup(indexNotSelect)
                transferChatContents.removeAt(indexNotSelect)
                if (transferChatContents.size == 0) {
                    add_chat_choosed_recyclerview.visibility = View.GONE
                    completeItem.isEnabled = false
                }


                historyMemberSelectedContainer.remove(data)
                Log.d(TAG, "remove item ~ when clicked ${historyMemberSelectedContainer.toString()}")
                if (historyMemberSelectedContainer.isEmpty()) {
                    clear_all_text.visibility = View.VISIBLE

                }
            }
        }


        // Tapping a chip unpicks it; for an employee the matching history row and the ticked set
        // are also reset.
        receivedMemberGroupAdapter.setOnItemClickListener { item, view ->
            val option = (item as GroupieTransfer).content
            if (option is EvsavikEmployeeWithQB) {
                receivedMemberGroupAdapter.remove(item)
                transferChatContents.remove(option)

                // historyMember and historyGroupAdapter share positions, so the same index finds
                // the row whose state changeStatus flips.
                val notSelectIndex = historyMember.indexOf(option)
                if (notSelectIndex != -1) {
                    val uninitItem = historyGroupAdapter.getItem(notSelectIndex) as HistoryEmployeeListItem
                    uninitItem.changeStatus()
                }


                // 避免出現空的top,需要隱藏.
                if (transferChatContents.size == 0) {
                    add_chat_choosed_recyclerview.visibility = View.GONE
                    completeItem.isEnabled = false
                }


                // 在點擊的時候, 如果內部有, 則需要清掉.
                val pivot = historyMemberSelectedContainer.indexOf(option)
                if (pivot != -1) {
                    historyMemberSelectedContainer.remove(option)
                    if (historyMemberSelectedContainer.isEmpty()) {

                        clear_all_text.visibility = View.VISIBLE


                    }
                }

            } else if (option is EricDialog) {
                receivedMemberGroupAdapter.remove(item)
                transferChatContents.remove(option)

                // 避免出現空的top,需要隱藏.
                if (transferChatContents.size == 0) {
                    add_chat_choosed_recyclerview.visibility = View.GONE
                    completeItem.isEnabled = false
                }
            }


        }

        // Wipes the history in memory, on screen and in stored preferences; the picks in
        // transferChatContents stay as they are.
        clear_all_text.setOnClickListener {
            historyMemberSelectedContainer.clear()
            historyMember.clear()
            historyGroupAdapter.clear()
            userDataManager.removeAllChatHistory(SHARE_PREFERENCE_CHATEMPLOYEELIST)
        }
    }


    // One row per member, in historyMember order, which sets up the index pairing used elsewhere.
    private fun listHistoryMember() {
        if (!historyMember.isEmpty()) {
            historyMember.forEach {
                val item = HistoryEmployeeListItem(it, this, false, this)
                historyGroupAdapter.add(item)
            }
        }
    }

    // Rebuilds the chips from transferChatContents and marks each entry that also appears in
    // historyMember as selected in its history row and in historyMemberSelectedContainer.
    private fun listReceivedMember() {
        receivedMemberGroupAdapter.clear()
        if (transferChatContents.size != 0) {
            add_chat_choosed_recyclerview.visibility = View.VISIBLE
            completeItem.isEnabled = true
            transferChatContents.forEach {
                receivedMemberGroupAdapter.add(GroupieTransfer(it, this))
                val targetIndex = historyMember.indexOf(it)
                if (targetIndex != -1) {
                    val item: HistoryEmployeeListItem = historyGroupAdapter.getItem(targetIndex) as HistoryEmployeeListItem
                    item.itemSelected()
                }
                // 對比過濾, 將intent中的人員與 上次使用列表中比較,如果有的話,則加在左側汽泡的check狀態中.
                if (historyMemberSelectedContainer.indexOf(it) == -1 && targetIndex != -1) {
                    historyMemberSelectedContainer.add(it as EvsavikEmployeeWithQB)
                }
            }
        } else {
            add_chat_choosed_recyclerview.visibility = View.GONE
            completeItem.isEnabled = false
        }


        if (!historyMemberSelectedContainer.isEmpty()) {
            clear_all_text.visibility = View.GONE
        }

    }

    // Called from a history row's delete icon with that row's adapter position.
    override fun removeHistoryItem(sender: HistoryEmployeeListItem, position: Int, evsavikEmployeeWithQB: EvsavikEmployeeWithQB) {
        Log.d(TAG, "remove position: ${position}")
        historyGroupAdapter.removeGroup(position)

        historyMember.remove(evsavikEmployeeWithQB)
        historyMemberSelectedContainer.remove(evsavikEmployeeWithQB)
        // Also removes the member from stored preferences, so the entry is gone on the next
        // launch.
        userDataManager.removeChatHistory(SHARE_PREFERENCE_CHATEMPLOYEELIST, evsavikEmployeeWithQB)

        if (historyMemberSelectedContainer.isEmpty()) {
            clear_all_text.visibility = View.VISIBLE


        } else {
            clear_all_text.visibility = View.GONE

        }

        // The rows are rebuilt after the removal so their positions again match historyMember
        // indices.
        historyGroupAdapter.clear()
        listHistoryMember()
        historyMemberSelectedContainer.forEach {
            val targetIndex = historyMember.indexOf(it)
            if (targetIndex != -1) {
                (historyGroupAdapter.getItem(targetIndex) as HistoryEmployeeListItem).itemSelected()
            }
        }
    }

    companion object {
        val chooseType = "ChatMessageTransfer"
        /**
         * The caller gets the forwarded messages in onActivityResult under its own request code.
         */
        fun startForResult(activity: Activity, code: Int, dialogId: Int, messageId: Int) {
            val intent = Intent(activity, ChatMessageTransferActivity::class.java)
            intent.putExtra("dialog_id", dialogId)
            intent.putExtra("message_id", messageId)
            activity.startActivityForResult(intent, code)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        // The complete action starts disabled and is enabled only once something is picked.
        completeItem = menu!!.findItem(R.id.task_complete)
        completeItem.isEnabled = false
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
            // There is no return here, so after taskComplete the item also goes to
            // super.onOptionsItemSelected.
            R.id.task_complete -> {
                taskComplete()

            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun taskComplete() {
        Log.d(TAG, transferChatContents.toString())
        // The mixed list is split by type because the transfer call takes employees and dialogs as
        // separate strings.
        val listEmployees = transferChatContents.filterIsInstance<EvsavikEmployeeWithQB>()
        val dialogList = transferChatContents.filterIsInstance<EricDialog>()


        // Joins QuickBlox ids with commas, e.g. ids 12 and 34 give "12,34"; with no employees the
        // string is empty.
        val employeeProfileIds = if (listEmployees.isNotEmpty()) {
            listEmployees.map { it.quickBlox_ID }.joinToString(",")
        } else {
            ""
        }

        // Joins dialog ids the same way, e.g. "5,9"; with no dialogs the string is empty.
        val dialogIds = if (dialogList.isNotEmpty()) {
            dialogList.map { it.id.toString() }.joinToString(",")
        } else {
            ""
        }

        EricChatHelper.transferEricMessage(dialogId, messageId, employeeProfileIds, dialogIds, object : EricEntityCallback<List<EricMessage>> {
            override fun onSuccess(p0: List<EricMessage>?) {
                // The callback is not assumed to run on the main thread, so setting the result and
                // finishing are posted to it.
                runOnUiThread() {
                    // A null result leaves the screen open with no result set.
                    if (p0 != null) {
                        val intent = Intent()
                        // The messages are returned as a Parcelable list under
                        // TRANSFER_ERIC_MESSAGES.
                        intent.putParcelableArrayListExtra(TRANSFER_ERIC_MESSAGES, p0.toMutableList() as ArrayList<out Parcelable>)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }

            }

            // Errors are only printed; the screen stays open and the picks are kept, so the user
            // can try again.
            override fun onError(e: Exception?) {
                e?.printStackTrace()
            }
        })
    }


    override fun onBackPressed() {
        // Clears the shared TransferHolder state before the screen closes.
        TransferHolder.clearAll()
        super.onBackPressed()
        finish()

    }


    // The up arrow goes through onBackPressed, so the TransferHolder cleanup runs on this path
    // too.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


}
