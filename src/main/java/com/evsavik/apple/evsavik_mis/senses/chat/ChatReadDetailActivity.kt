/*
 * Shows, for one chat message, which members of its dialog have read it and which have not, on two
 * tabs. startMe puts the dialog and the message into the intent, and onCreate reads them back.
 * deployData splits the dialog's members into readList and readYetList, and updateUI hands both
 * lists to a ReadPageViewAdapter behind a ViewPager linked to a TabLayout. deployData must run
 * before updateUI because the adapter is built from the lists as they are filled at that moment.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.ReadPageViewAdapter
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

class ChatReadDetailActivity : BasicActivity() {

    /**
     * Filled once by deployData; the current user is never added to either list.
     */
    private val readList = mutableListOf<EricUser>()
    private val readYetList = mutableListOf<EricUser>()
    private lateinit var mEricDialog: EricDialog
    private lateinit var mEricMessage: EricMessage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_read_detail)
        setActionBar()

        // Both extras are expected under the class-name keys that startMe uses.
        intent?.let {
            mEricDialog = it.getParcelableExtra(KEY_DIALOG)
            mEricMessage = it.getParcelableExtra(KEY_MESSAGE)
        }

        setActionBar()
        deployData()
        updateUI()

    }

    private fun setActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let {
            it.title = resources.getString(R.string.message_status)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * setupWithViewPager builds the tabs from the adapter's pages. The transformer is applied with
     * reverse drawing order, and the pager opens on the first page.
     */
    private fun updateUI() {
        val viewPager = findViewById<ViewPager>(com.evsavik.apple.R.id.view_pager)

        viewPager.adapter =
            ReadPageViewAdapter(this, readList, readYetList)

        findViewById<TabLayout>(com.evsavik.apple.R.id.tab_bar).setupWithViewPager(viewPager)

        viewPager.setPageTransformer(true, ZoomOutPageTransformer())
        viewPager.currentItem = 0

    }


    /**
     * Member ids come from the dialog's occupants and reader ids from the message's read entries,
     * and each member is checked against every reader id. Example: occupants 1, 2 and 3, a message
     * read by 2, and the current user 1 give readList [2] and readYetList [3].
     */
    private fun deployData() {
        val iDs = mEricDialog.occupant.map { it.user_id }
        val ericUsers = EricUsersHolder.getUsersByIds(iDs)
        val readerIds = mEricMessage.read.map { it.user_id }
        ericUsers.forEach {
            var readerFound = false
            readerIds.forEach { readerId ->
                if (it.id == readerId) {
                    readerFound = true
                }
            }
            // The current user is matched by username rather than by id.
            if (!MainActivity.isMe(it.username)) {
                if (readerFound)
                    readList.add(it)
                else
                    readYetList.add(it)
            }

        }

    }

    /**
     * The home item goes back, and then the item still passes to the superclass, whose result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Keys are the simple class names, so startMe and onCreate must both use these constants.
         */
        private val KEY_DIALOG = EricDialog::class.java.simpleName
        private val KEY_MESSAGE = EricMessage::class.java.simpleName

        /**
         * Entry point for opening the screen with a given dialog and message.
         */
        fun startMe(context: Context, ericDialog: EricDialog, ericMessage: EricMessage) {
            val intent = Intent(context, ChatReadDetailActivity::class.java)
                .putExtra(KEY_DIALOG, ericDialog)
                .putExtra(KEY_MESSAGE, ericMessage)
            context.startActivity(intent)
        }
    }
}
