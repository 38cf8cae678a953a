/*
 * Lets the user pick chat dialogs of the Normal room type and returns the picks to the caller as a
 * parcelable list. A caller starts it through startForResult with the current dialog id and any
 * dialogs already chosen. onCreate reads those extras, and each onResume rebuilds the vertical
 * list and marks the picks; the received picks are applied on the first rebuild. Tapping a row toggles its selected icon and adds or
 * removes the dialog in both selectedItems and the horizontal adapter. Tapping a chip in the
 * horizontal list undoes that pick, and the complete menu item returns selectedItems under
 * REQUEST_DIALOG_LIST.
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
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.enums.ChatRoomType
import com.evsavik.apple.evsavik_mis.extension.onQueryChanged
import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import com.evsavik.apple.evsavik_mis.model.GroupieTransfer
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricDialogList
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import kotlinx.android.synthetic.main.activity_chat_dialog_list.*

const val REQUEST_DIALOG_LIST = "request_dialog_list"
/**
 * Keys for the intent extras, written only by startForResult and read in onCreate.
 */
private const val DIALOG_ID = "dealog_id"
private const val DIALOGS_FROM_RECEIVED = "dialogs_from_recevied"

class ChatDialogListActivity : BasicActivity() {
    private val TAG = ChatDialogListActivity::class.java.simpleName
    private var completeItem: MenuItem? = null
    /**
     * Id of the dialog left out of the list in onResume; it stays 0 when the extra is absent.
     */
    private var dialogId: Int = 0
    /**
     * Filled once in onCreate, then applied as picks the first time updateUi runs and emptied.
     */
    private val receivedDialogs: MutableList<EricDialog> = mutableListOf()
    private lateinit var dialogListAdapter: GroupAdapter<ViewHolder>

    // 已選中的 dialog，與 horizontalGroupAdapter 同步
    private var selectedItems: MutableList<EricDialog> = mutableListOf()
    /**
     * Holds one chip per selected dialog, in the same order as selectedItems, because a chip click
     * removes by one shared index from both.
     */
    private lateinit var horizontalGroupAdapter: GroupAdapter<ViewHolder>

    // 搜尋時使用的全部 dialog
    private var fetchedEricDialogs: MutableList<EricDialog> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_dialog_list)
        // A missing intent or extra falls back to 0.
        dialogId = intent?.getIntExtra(DIALOG_ID,0) ?: 0
        intent?.getParcelableArrayListExtra<EricDialog>(DIALOGS_FROM_RECEIVED)?.let {
            receivedDialogs.addAll(it)
        }
        dialogListAdapter = GroupAdapter()
        horizontalGroupAdapter = GroupAdapter()
        add_chat_dialog_list_recyclerview.adapter = dialogListAdapter
        add_chat_dialog_choosed_recyclerview.adapter = horizontalGroupAdapter
        initialAppBar()
        initialUi()
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched again on every resume, without the current dialog: with dialogId 5,
        // ids [3, 5, 7] become [3, 7].
        val dialogList = EricDialogHolder.getDialogList(ChatRoomType.Normal).filter { it.id != dialogId }
        fetchedEricDialogs = dialogList.toMutableList()
        updateUi(dialogList)
    }

    private fun initialUi() {
        dialogListAdapter.setOnItemClickListener { item, view ->
            val eric = (item as EricDialogList)
            val dialog = eric.dialog
            val selected = view.findViewById<ImageView>(R.id.status_selected)
            // Whether the row is picked is read from its icon's visibility, not from
            // selectedItems, so the two must stay in step.
            if (selected.visibility != View.VISIBLE) {
                //可以选中
                eric.changeStauts(true)
                //add the data to container
                addDialogToContainer(dialog)
            }else{
                eric.changeStauts(false)
                // remove the data from container
                removeDialogFromContainer(dialog)
            }
        }
        horizontalGroupAdapter.setOnItemClickListener { item, _ ->
            val dialog= (item as GroupieTransfer).content as EricDialog
            // indexOf relies on EricDialog equality; the position found is used for the adapter
            // and the list alike.
            val removePos = selectedItems.indexOf(dialog)
            // 從已選列表移除，並取消左邊列表的選中狀態
            horizontalGroupAdapter.removeGroup(removePos)
            selectedItems.removeAt(removePos)
            val itemCount = dialogListAdapter.itemCount
            // Clears the icon on the first row with the same id, then stops.
            for (index in 0 until itemCount) {
                val eric = dialogListAdapter.getItem(index) as EricDialogList
                val d = eric.dialog
                if (d.id == dialog.id) {
                    eric.changeStauts(false)
                    break
                }
            }
            // Hides the strip and disables complete only if this was the last chip.
            setHorizontalGone()
        }
        // search function
        search_et.onQueryChanged { query ->
            if (!search_et.isFocused){
                return@onQueryChanged
            }
            // Case-insensitive substring match on the name, so the query "sal" matches a dialog
            // named "Sales Team".
            val filter = fetchedEricDialogs.filter { it.name!!.toLowerCase().contains(query.toLowerCase()) }
            dialogListAdapter.clear()
            // An empty query restores the whole fetched list instead of the filtered one.
            val notFindDialogs = if(query.isEmpty()) fetchedEricDialogs else filter
            notFindDialogs.forEach {
                dialogListAdapter.add(EricDialogList(it, this))
            }
            // The rebuilt rows start unmarked, so every current pick is marked again.
            selectedItems.forEach {
                updateSelectedIcon(it)
            }
        }
    }

    /**
     * Matches by id rather than by object, and marks every row with that id, not just the first.
     */
    private fun updateSelectedIcon(mDialog: EricDialog) {
        val itemCount = dialogListAdapter.itemCount
        for (index in 0 until itemCount){
            val eric = dialogListAdapter.getItem(index) as EricDialogList
            val dialog = eric.dialog
            if (mDialog.id == dialog.id) {
                Log.d(TAG, "upddate ...")
                eric.changeStauts(true)
            }
        }
    }

    /**
     * Runs from updateUi while receivedDialogs is non-empty: each received dialog gets a chip,
     * a place in selectedItems, and a marked row, and receivedDialogs is emptied.
     */
    private fun initialHorizontalIfReceive() {
        receivedDialogs.forEach {
            // adapter 也加進去
            horizontalGroupAdapter.add(GroupieTransfer(it, this))
            // 已選列表也加進去
            selectedItems.add(it)
            // ui 層面 也變更一下
            updateSelectedIcon(it)
        }
        receivedDialogs.clear()
        setHorizontalVisible() // show the selected list and enable the complete button
    }

    /**
     * Finds the chip by dialog id and removes only the first match from both the adapter and
     * selectedItems.
     */
    private fun removeDialogFromContainer(dialog: EricDialog) {
        for (index in 0 until horizontalGroupAdapter.itemCount) {
            val ericTransfer = horizontalGroupAdapter.getItem(index) as GroupieTransfer
            // 找到 item
            val content = ericTransfer.content
            if (content is EricDialog && content.id == dialog.id){
                //删除 adapter 中的元素
                horizontalGroupAdapter.remove(ericTransfer)
                //移除 data 中的 item
                selectedItems.remove(content)
                break
            }
        }
        setHorizontalGone()
    }

    private fun addDialogToContainer(dialog: EricDialog) {
        // The contains check keeps one dialog from getting a second chip.
        if (!selectedItems.contains(dialog)){
            horizontalGroupAdapter.add(GroupieTransfer(dialog, this))
            selectedItems.add(dialog)
        }
        setHorizontalVisible()
    }

    private fun setHorizontalVisible() {
        // completeItem is null until the menu is created; onCreateOptionsMenu then sets its state
        // from selectedItems.
        if (horizontalGroupAdapter.itemCount != 0) {
            add_chat_dialog_choosed_recyclerview.visibility = View.VISIBLE
            completeItem?.isEnabled =true
        }
    }

    private fun setHorizontalGone() {
        if (horizontalGroupAdapter.itemCount == 0) {
            add_chat_dialog_choosed_recyclerview.visibility = View.GONE
            completeItem?.isEnabled =false
        }
    }

    private fun updateUi(dialogs: List<EricDialog>) {
        // Posts the adapter rebuild to the main thread.
        runOnUiThread {
            dialogListAdapter.clear()
            dialogs.forEach {
                dialogListAdapter.add(EricDialogList(it,this))
            }
            if (receivedDialogs.isNotEmpty()){
                initialHorizontalIfReceive()
            }
            selectedItems.forEach {
                updateSelectedIcon(it)
            }
        }
    }

    private fun initialAppBar() {
        supportActionBar?.let {
            // Shows only the custom view, so the title is set through tvTitle in abs_layout rather
            // than the default title.
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            it.setCustomView(R.layout.abs_layout)
            it.setHomeButtonEnabled(true).apply {
                it.setDisplayHomeAsUpEnabled(true)
                it.elevation = 0f
            }
            val title: AppCompatTextView = findViewById(R.id.tvTitle)
            title.setText(R.string.transfer_opponent)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_menu,menu)
        // The enabled state comes from selectedItems here, because picks made before the menu
        // existed could not reach completeItem.
        completeItem = menu?.findItem(R.id.task_complete)!!.apply {
            if (selectedItems.size >0){
                this?.isEnabled = true
            }else{
                this?.isEnabled = false
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home){
            onBackPressed()
            return true
        }else if (item?.itemId == R.id.task_complete){
            val intent = Intent().apply {
                // The cast needs selectedItems to be an ArrayList at runtime, which mutableListOf
                // gives on the JVM.
                putParcelableArrayListExtra(REQUEST_DIALOG_LIST, selectedItems as ArrayList<out Parcelable>)
            }
            // Only this path sets RESULT_OK; leaving by back or up returns no data.
            setResult(RESULT_OK, intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object{
        fun startForResult(
            activity: Activity,
            code: Int,
            dialogId :Int,
            receivedDialogs: List<EricDialog>
        ){
            Intent(activity, ChatDialogListActivity::class.java).apply {
                putExtra(DIALOG_ID, dialogId)
                // The cast requires the caller to pass an ArrayList as receivedDialogs.
                putParcelableArrayListExtra(DIALOGS_FROM_RECEIVED, receivedDialogs as ArrayList<out Parcelable>)
                activity.startActivityForResult(this, code)
            }
        }
    }
}
