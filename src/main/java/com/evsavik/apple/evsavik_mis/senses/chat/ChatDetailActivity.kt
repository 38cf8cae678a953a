/*
 * Shows one chat dialog: it takes the dialog from the launching intent, loads its history through
 * EricChatHelper, and turns each EricMessage into a Groupie row in messageAdapter. Live updates
 * arrive over the shared application socket, whose new-message, retract and read listeners are
 * registered in onResume and all removed in onPause. Long-press popups record the tapped row in
 * selectedposition and selectedMessage, and later menu actions and callbacks use these to replace
 * that row. Child screens (members, settings, file picker, transfer) report back through
 * onActivityResult, keyed by the request codes declared here and in the companion object.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook._chatTitle
import com.evsavik.apple.evsavik_mis.MainApplication
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.enums.DialogType
import com.evsavik.apple.evsavik_mis.enums.FileType
import com.evsavik.apple.evsavik_mis.extension.CustomLinearLayoutManager
import com.evsavik.apple.evsavik_mis.extension.REQUREST_PDF_FILE
import com.evsavik.apple.evsavik_mis.extension.ADD_MEMBER
import com.evsavik.apple.evsavik_mis.extension.TRANSFER_ERIC_MESSAGES
import com.evsavik.apple.evsavik_mis.extension.UPDATED_GROUP_DIALOG
import com.evsavik.apple.evsavik_mis.extension.UPDATE_NAME
import com.evsavik.apple.evsavik_mis.extension.changeTouchableAreaOfView
import com.evsavik.apple.evsavik_mis.extension.bitmapToFile
import com.evsavik.apple.evsavik_mis.extension.decodeToUTF8
import com.evsavik.apple.evsavik_mis.extension.getMessageTimeStringForSection
import com.evsavik.apple.evsavik_mis.extension.getRequestOptionsCacheStrategyAvatar
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isOnline
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.onQueryChanged
import com.evsavik.apple.evsavik_mis.extension.showKeyboard
import com.evsavik.apple.evsavik_mis.extension.truncateStringForGroupDialog
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.helper.BitmapComposer
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import com.evsavik.apple.evsavik_mis.helper.eric.EricMessageHolder
import com.evsavik.apple.evsavik_mis.helper.eric.EricMessageItemListener
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.helper.eric.getAuthObject
import com.evsavik.apple.evsavik_mis.helper.eric.getEricDialogName
import com.evsavik.apple.evsavik_mis.helper.eric.getQbIdsFromEricDialogForTransfer
import com.evsavik.apple.evsavik_mis.helper.eric.getUrl
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricFrom
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricFromFile
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricNotice
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricTo
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricToFile
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatSectionDate
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.DummyImageItem
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricFromImage
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricToImage
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.chat.group.GroupPeopleActivity
import com.evsavik.apple.evsavik_mis.senses.chat.group.GroupSettingActivity
import com.evsavik.apple.evsavik_mis.senses.main.ChatFragment
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.Timer

import kotlin.concurrent.schedule

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_chat_detail.*

import me.nereo.multi_image_selector.MultiImageSelector

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

const val EXTRA_ERIC_DIALOG_ID = "eric_dialog_id"
const val EXTRA_IS_NEW_DIALOG = "isNewDialog"
/**
 * Marker string matched elsewhere to tag bulletin messages; must stay identical wherever it is
 * compared.
 */
const val BULLETIN_TOKEN = "#@#upupdowndownleftleftrightrightabab"
const val CEO_DIALOG = "CEO dialog"
/**
 * Message kind codes: 0 regular, 1 system.
 */
const val ERIC_MESSAGE_REGULAR = 0
const val ERIC_MESSAGE_SYSTEM = 1

/**
 * Each message row type calls back into this activity for long clicks and reply-quote taps, and
 * the activity also handles clicks from its own popup menus.
 */
class ChatDetailActivity : BasicActivity(), PopupMenu.OnMenuItemClickListener, ChatEricTo.ChatToLongClickListenerForEric,
        ChatEricFrom.ChatFromLongClickListenerForEric, EricToImage.HandleImageToLongClick, EricFromImage.HandleImageFromLongClick,
        ChatEricToFile.HandleFileToLongClick,
        ChatEricFromFile.HandleFileFromLongClick, EricMessageItemListener {
    /**
     * Stores the adapter position of the pressed received text row so that menu actions can
     * replace that row later, then anchors the popup on its card; false selects the menu without
     * retract.
     */
    override fun handleLongClickerForChatFromForEric(message: EricMessage, view: View, chatFrom: ChatEricFrom) {
        selectedposition = messageAdapter.getAdapterPosition(chatFrom)
        val cardView = view.findViewById<CardView>(R.id.row_from_message_cardview)
        showPopupMenu(this, cardView, message, false)
    }

    /**
     * Walks every adapter row and, for each message row whose id matches the quoted parent,
     * scrolls to it and asks the row to shake. The loop does not stop at the first match. Date
     * headers and notices have no branch, so they are skipped. If the parent is not among the
     * loaded rows, nothing happens.
     */
    override fun handleReplyBlockForChatFrom(parentNode: EricMessage) {

        for (position in 0 until messageAdapter.itemCount) {
            val index = messageAdapter.getItem(position)
            when (index) {
                is ChatEricTo -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }

                is ChatEricFrom -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }

                is EricToImage -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }
                is EricFromImage -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }
                is ChatEricToFile -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }
                is ChatEricFromFile -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }
            }
        }
    }

    /**
     * Image and file rows share one popup; true selects the menu that includes retract, which is
     * used for the user's own messages.
     */
    override fun handleLongClickerEricToImage(message: EricMessage, view: View, to: EricToImage) {

        selectedposition = messageAdapter.getAdapterPosition(to)
        showImageLongClickPopupMenu(view, message, true)
    }

    /**
     * Received image: the menu without retract is used, and selectedposition is still recorded for
     * later row replacement.
     */
    override fun handleLongClickerEricFromImage(message: EricMessage, view: View, from: EricFromImage) {
        selectedposition = messageAdapter.getAdapterPosition(from)
        showImageLongClickPopupMenu(view, message, false)
    }

    /**
     * Sent file rows use the same image popup as sent images, so they get the retract option.
     */
    override fun handleLongClickerEricToFile(message: EricMessage, view: View, to: ChatEricToFile) {
        selectedposition = messageAdapter.getAdapterPosition(to)
        showImageLongClickPopupMenu(view, message, true)
    }

    /**
     * Received file rows get the menu without retract.
     */
    override fun handleLongClickerEricFromFile(message: EricMessage, view: View, fromFile: ChatEricFromFile) {
        selectedposition = messageAdapter.getAdapterPosition(fromFile)
        showImageLongClickPopupMenu(view, message, false)
    }

    /**
     * Sent text row: the popup is anchored on the row's card so the card can be greyed while the
     * menu is open.
     */
    override fun handleLongClickerForEric(message: EricMessage, view: View, chatTo: ChatEricTo) {
        selectedposition = messageAdapter.getAdapterPosition(chatTo)
        val cardView = view.findViewById<CardView>(R.id.row_to_message_cardview)
        showPopupMenu(this, cardView, message, true)
    }

    /**
     * Same scan as handleReplyBlockForChatFrom, reached from the sent-row interface: every
     * matching row is scrolled to and shaken.
     */
    override fun handleReplyBlock(parentNode: EricMessage) {

        for (position in 0 until messageAdapter.itemCount) {
            val index = messageAdapter.getItem(position)
            when (index) {
                is ChatEricTo -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }

                is ChatEricFrom -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }

                is EricToImage -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }
                is EricFromImage -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }
                is ChatEricToFile -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }
                is ChatEricFromFile -> {
                    if (index.message.id == parentNode.id) {
                        chat_message_recyclerview.smoothScrollToPosition(position)
                        index.setShake(parentNode.id)
                    }
                }
            }
        }
    }

    internal val TAG = ChatDetailActivity::class.java.simpleName
    /**
     * Together with the companion codes 103, 105, 106 and 107, these values must stay distinct
     * because onActivityResult dispatches on them.
     */
    private val PROFILE_IMAGE_REQ_CODE = 101
    private val GALLERY_IMAGE_REQ_CODE = 102
    private val PDF_REQ_CODE = 104
    /**
     * Label of the most recent date header added. Empty means no header has been added yet, so the
     * first message shown always gets one.
     */
    private var displayDate = ""
    /**
     * Section label of the message being shown, compared with displayDate to decide whether a new
     * header is needed.
     */
    private var tempDate = ""
    private val client: OkHttpClient = ServerApi.evsavikHttpClient
    /**
     * Adapter position of the last long-pressed row. updateReadMessage and retractMessage remove
     * and re-insert at this index.
     */
    internal var selectedposition: Int = 0
    /**
     * Body of the last long-pressed text message; copyMessage puts it on the clipboard. Image and
     * file popups do not update it.
     */
    private var copiedMessage = ""


    lateinit var ericDialog: EricDialog
    lateinit var messageAdapter: GroupAdapter<ViewHolder>
    /**
     * The last long-pressed message; the reply, retract and transfer menu actions act on it.
     */
    private var selectedMessage: EricMessage? = null
    /**
     * One-shot flag. When it is set, the next onResume skips the history reload, which would
     * otherwise clear the adapter, and then resets the flag.
     */
    private var stopReloadMessage = false
    /**
     * Server event names used as socket topics. reSetupSocket checks for the retract listener to
     * tell whether this screen's handlers are already registered.
     */
    private val SOCKET_IO_MESSAGE_CREATED_LISTENER = "App\\Events\\MessageCreated"
    private val SOCKET_TO_MESSAGE_RETRACT_LISTENER = "App\\Events\\MessageRevoke"
    private val SOCKET_TO_MESSAGE_READ_LISTENER = "App\\Events\\MessageRead"
    /**
     * Taken from the application object, so the connection is shared rather than owned by this
     * screen.
     */
    private var mSocket: Socket? = null
    /**
     * True while the reply block is shown; it sends the next message as a reply to
     * selectedMessage.
     */
    private var isReplyMessage = false


    /**
     * Cleared and refilled from the gallery result; onActivityResult starts the upload with its
     * first file.
     */
    val fileList: MutableList<File> = mutableListOf()
    /**
     * Avatar bitmaps collected in occupant order by loadBitmaps and merged by composeImage.
     */
    private var bitmaps: MutableList<Bitmap> = mutableListOf()

    private lateinit var userDataManager: UserDataManager

    /**
     * The order matters: the data manager must exist before the draft is restored, and ericDialog
     * must be set from the intent before any step that reads it, because it is lateinit. The
     * adapter must also be created before the insert observer is registered and the adapter is
     * attached to the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail)
        initialUserDataManager()
        setSweepAction()
        intent?.let { receiveEricDialogForCurrentChatRoom(it) }
        intent?.let { checkIsCeoDialog(it) }
        initialForAdapter()
        initialAppBar()
        adapterInsertItemListener()
        setAdapterToRecycleView()
        initialUI()
        initialSettingBar()
        setEricChatNameToActionBar()
        setUserTextForCurrentChatRoom()
    }

    /**
     * Restores the unsent draft that onDestroy saved under this dialog's id.
     */
    private fun setUserTextForCurrentChatRoom() {
        val userText = userDataManager.readUserLanguage(ericDialog.id.toString())
        if (userText.isNotEmpty()) {
            input_text.setText(userText)
        }
    }

    /**
     * Restarts the app when either session token is missing, because the chat calls below need
     * both.
     */
    private fun checkAppState() {
        if (MainActivity.ericToken.isEmpty() || MainActivity.evsavikToken == null) MainActivity.restartApp(this)
    }

    /**
     * Lets the user swipe to close the screen. Closing runs onBackPressed, so the dialog-id result
     * is set exactly as it is for the back button.
     */
    private fun setSweepAction() {
        val config = SlidrConfig.Builder().listener(object : SlidrListener {
            override fun onSlideStateChanged(state: Int) {
            }

            override fun onSlideChange(percent: Float) {
            }

            // Returning false leaves the close handling to Slidr after the activity has already
            // started finishing.
            override fun onSlideClosed(): Boolean {
                onBackPressed()
                return false
            }

            override fun onSlideOpened() {
            }

        }).build()
        Slidr.attach(this, config)
    }

    lateinit var customLayoutManager: CustomLinearLayoutManager
    /**
     * Creates the adapter and the message list. It also creates a stacked-from-end layout manager
     * that setMaskToToolbar swaps in while the tools bar is shown.
     */
    private fun initialForAdapter() {
        messageAdapter = GroupAdapter<ViewHolder>()
        ericMessageList = mutableListOf()
        customLayoutManager = CustomLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        customLayoutManager.setStackFromEnd(true)

    }

    /**
     * The extra holds the whole parcelable dialog. The result sent back by sendDialogId reuses the
     * same key for a plain Int id. MainActivity.currentDialog marks this dialog as open until
     * onDestroy clears it.
     */
    private fun receiveEricDialogForCurrentChatRoom(intent: Intent) {
        intent.getParcelableExtra<EricDialog>("eric_dialog_id")?.let {
            ericDialog = it
            MainActivity.currentDialog = ericDialog
        }

    }

    /**
     * The result goes to EricDialogByIdCallback, which keeps a reference to this activity.
     */
    fun getEricDialogById(_id: Int) {
        EricChatHelper.getEricDialogById(_id, EricDialogLoadCallback(this))
    }

    /**
     * Type 3 dialogs are skipped. For the others, when checkTitleName returns false, the name is
     * rebuilt from the occupants. Only the local copy and the title bar change here.
     */
    fun checkChatRoomName() {
        if (ericDialog.type != 3) {
            if (!checkTitleName()) {
                updateDialogWithName(setTitleName())
            }
        }
    }


    /**
     * Splits the stored name on commas and returns false as soon as any occupant's name equals one
     * of the pieces; otherwise it returns true. Example: for the name "Amy,Ben" with occupant
     * "Amy", it returns false. The name must not be null, and every occupant must be known to
     * EricUsersHolder, or the !! throws.
     */
    fun checkTitleName(): Boolean {

        val old_title = ericDialog.name!!.split(",").toMutableList()
        val old_title_count = old_title.size
        val occupant_count = ericDialog.occupant.size

        for (i in 0 until occupant_count) {
            val user = EricUsersHolder.getUserById(ericDialog.occupant[i].user_id)!!
            for (j in 0 until old_title_count) {
                if (user.name == old_title[j]) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Joins occupant names with ", " and then cuts the final ", " with two one-character
     * substrings. Four occupants A, B, C, D give "A, B, C,..."; two occupants give "A, B". At
     * least one occupant is needed, or the first substring call throws.
     */
    fun setTitleName(): String {

        val occupantNumber = ericDialog.occupant.size
        var title = ""
        var result = ""
        // if occupant larger than 3 then show only first 3 user
        if (occupantNumber > 3) {
            for (i in 0 until 3) {
                val user = EricUsersHolder.getUserById(ericDialog.occupant[i].user_id)!!

                title += "${user.name}, "
            }
            // Both substring calls together remove the trailing comma and space; the ",..." suffix
            // is then appended.
            var buffer = title.substring(0, title.length - 1)
            buffer = buffer.substring(0, buffer.length - 1)
            result = "$buffer,..."
        } else {
            // if occupant lesser than 3 then show all user
            for (i in 0 until ericDialog.occupant.size) {
                val user = EricUsersHolder.getUserById(ericDialog.occupant[i].user_id)!!
                title += "${user.name}, "
            }
            var buffer = title.substring(0, title.length - 1)
            buffer = buffer.substring(0, buffer.length - 1)
            // omit last comma
            result = buffer
        }

        return result
    }


    /**
     * Can be called repeatedly, from every onResume and every disconnect. When the socket is
     * connected, it subscribes and adds the handlers only if the retract listener is absent, so
     * handlers are not doubled. When it is not connected, it sets its one connect handler, which
     * subscribes, adds the message handlers where missing, and then connects. Any exception,
     * including a null socket reaching !!, is printed and swallowed.
     */
    private fun reSetupSocket() {
        try {
            val authObject = getAuthObject()
            mSocket = (application as MainApplication).getSocket()

            // The check on the retract listener stands in for all four handlers, because they are
            // always added together.
            if (mSocket!!.connected()) {
                if (!mSocket!!.hasListeners(SOCKET_TO_MESSAGE_RETRACT_LISTENER)) {
                    Log.d(TAG, "add 3 events listener")
                    mSocket?.emit("subscribe", authObject)
                    mSocket!!.on(Socket.EVENT_DISCONNECT, onSocketDisconnect)
                    mSocket!!.on(SOCKET_TO_MESSAGE_RETRACT_LISTENER, onMessageRetract)
                    mSocket!!.on(SOCKET_IO_MESSAGE_CREATED_LISTENER, onNewMessage)
                    mSocket!!.on(SOCKET_TO_MESSAGE_READ_LISTENER, onMessageRead)
                }
            } else {
                mSocket?.let {
                    // The subscribe runs on every later connect event, so the server gets the auth
                    // object again after each reconnection. The one connect handler replaces itself.
                    mSocket?.off(Socket.EVENT_CONNECT, onSocketConnect)
                    val sub = mSocket?.on(Socket.EVENT_CONNECT, onSocketConnect)

                    // Emitter.on returns the emitter itself, so this chain registers the three
                    // message handlers on the same socket, when they are not there yet.
                    if (!it.hasListeners(SOCKET_TO_MESSAGE_RETRACT_LISTENER))
                        sub?.on(SOCKET_IO_MESSAGE_CREATED_LISTENER, onNewMessage)?.on(SOCKET_TO_MESSAGE_RETRACT_LISTENER, onMessageRetract)?.on(SOCKET_TO_MESSAGE_READ_LISTENER, onMessageRead)
                }

                mSocket?.connect()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * After a disconnect the socket is no longer connected, so the setup takes the
     * connect-and-subscribe path.
     */
    private val onSocketDisconnect = Emitter.Listener {
        reSetupSocket()
    }

    private val onSocketConnect = Emitter.Listener {
        Log.d(TAG, "Server reconnected in ChatDetail")
        // send authentication to server
        mSocket?.emit("subscribe", getAuthObject())
        mSocket?.off(Socket.EVENT_DISCONNECT, onSocketDisconnect)
        mSocket?.on(Socket.EVENT_DISCONNECT, onSocketDisconnect)
    }


    /**
     * The listener objects are created once per activity, so re-registering adds the same
     * instances.
     */
    private val onNewMessage = NewMessageListener(this)


    private val onMessageRetract = MessageRetractListener(this)


    private val onMessageRead = MessageReadListener(this)

    /**
     * Runs on every start, so a dialog renamed or changed elsewhere gets its title checked again.
     */
    override fun onStart() {
        super.onStart()
        //CHeck group chat title is right or not
        checkChatRoomName()

        //Check app state
        checkAppState()

        Log.d(TAG, "onstart ...")

    }

    /**
     * Normally reloads the full history on every resume. Returning from the camera skips this
     * once, so the upload placeholder row is not wiped.
     */
    override fun onResume() {
        super.onResume()
        if (stopReloadMessage) {
            stopReloadMessage = false
        } else {
            loadEricChatHistory()
        }

        // Socket setup is attempted only when the device reports a network; otherwise a toast is
        // shown and no listeners are added.
        if (isOnline(this)) {
            reSetupSocket()
        } else {
            Toast.makeText(this, "Please check network whether is available or not", Toast.LENGTH_SHORT).show()
        }
        Log.d(TAG, "ChatDetail is resume")
    }

    /**
     * off() with no arguments drops every listener on the shared socket, including the disconnect
     * handler, which is why onResume has to register them all again.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "remove the listeners")
        mSocket?.off()

    }

    /**
     * Saves the draft only when the box is non-empty; an empty box writes nothing, so any earlier
     * stored draft remains.
     */
    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "The chat room is being destroyed ")
        val inputText = input_text.text.toString()

            if (inputText.isNotEmpty()) {
                userDataManager.saveUserLanguage(ericDialog.id.toString(),inputText)
            }

        // Clears the globals that mark this dialog as the one open.
        _chatTitle = ""
        MainActivity.currentDialog = null

    }


    /**
     * Begins a 300 ms slide from the bottom on the attachment panel. The caller must change the
     * panel's visibility right after this call for the change to animate.
     */
    private fun toggleAttachmentLayout() {
        val transition = Slide(Gravity.BOTTOM)
        transition.setDuration(300)
        transition.addTarget(attechment_layout)

        TransitionManager.beginDelayedTransition(root_view, transition)
    }

    /**
     * The title comes from getEricDialogName and is also stored in _chatTitle. CEO dialogs show a
     * fixed string, personal dialogs show the plain name, and other dialogs append the member
     * count, for example "Team(5)".
     */
    private fun setEricChatNameToActionBar() {
        val titleString = getEricDialogName(this, ericDialog)

        supportActionBar?.title = titleString
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        _chatTitle = titleString
        when {
            ericDialog.type == DialogType.CEO.typeCode -> this.tvTitle.text = this.resources.getString(R.string.ceo_mailbox_1)
            ericDialog.type == DialogType.Personal.typeCode -> this.tvTitle.text = titleString
            else -> this.tvTitle.text = "$titleString(${ericDialog.occupant.size})"
        }
    }


    /**
     * History for the open dialog. It is cleared on each reload and appended to when a PDF message
     * comes back from the file screen.
     */
    lateinit var ericMessageList: MutableList<EricMessage>


    /**
     * Clears both the list and the rows before the fetch, so the callback rebuilds the screen from
     * scratch.
     */
    private fun loadEricChatHistory() {
        ericMessageList.clear()
        messageAdapter.clear()
        displayDate = ""
        EricChatHelper.loadEricMessageHistory(ericDialog, LoadEricChatHistoryCallback(this))
    }

    fun deleteSelectedEricDialog(dialog: EricDialog) {
        EricChatHelper.deleteEricDialog(dialog, DeleteEricDialogCallback(this, dialog))
    }

    /**
     * Sends the remaining member ids as a comma list. For example, members 4, 7 and 9 with the
     * current user 7 give "4,9", and a single remaining member gives "9". When no one is left, the
     * dialog is deleted instead. The leave notice, built with the marker prefix and the -Leave-
     * tag, is passed to the callback.
     */
    internal fun leaveGroupChat() {
        val memberIds = ericDialog.occupant.map { it.user_id }.toMutableList()
        val leaveMessage = "#@#upupdowndownleftleftrightrightabab-Leave- ${MainActivity.currentEricUser.name} 退出群組"
        try {
            memberIds.remove(MainActivity.currentEricUser.id)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val members = when {
            memberIds.size > 1 -> memberIds.joinToString(",")
            memberIds.size == 0 -> ""
            else -> memberIds[0].toString()
        }
        // nobody else is left, so the dialog itself is removed
        if (members == "") {
            deleteSelectedEricDialog(ericDialog)
            return
        }
        println("")
        EricChatHelper.updateEricDialogMembers(ericDialog, members, LeaveGroupCallback(this, leaveMessage))
    }

    /**
     * Uses at most the first three occupants as avatar sources. It expects at least one occupant,
     * because an empty list falls into the three-index branch.
     */
    private fun handleComposeGroupImage(dialog: EricDialog) {
        val occupant = dialog.occupant
        val users = mutableListOf<Int>()
        when (occupant.size) {
            1 -> {
                users.add(occupant[0].user_id)
                loadBitmaps(users, dialog)
            }
            2 -> {
                users.add(occupant[0].user_id)
                users.add(occupant[1].user_id)
                loadBitmaps(users, dialog)
            }
            else -> {
                users.add(occupant[0].user_id)
                users.add(occupant[1].user_id)
                users.add(occupant[2].user_id)
                loadBitmaps(users, dialog)
            }
        }
    }

    // loads the avatars one by one and composes them once all are loaded
    private fun loadBitmaps(users: MutableList<Int>, dialog: EricDialog) {
        // Takes the head id off the list. Each Glide callback recurses with the rest, so avatars
        // load one at a time and bitmaps fills in occupant order. After the last one, composeImage
        // runs. An unknown user throws and is caught, which stops the chain without composing.
        val userId = users.removeAt(0)
        try {
            val url = getUrl(EricUsersHolder.getUserById(userId)!!)
            // When the context is no longer valid for Glide, no request is made, and the chain
            // ends without an image.
            if (isValidContextForGlide(this)) {
                Glide.with(this).asBitmap().load(url)
                        .error(R.drawable.chat_profilepic_one)
                        .override(100, 100)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                // The error drawable from error() is converted, so a failed avatar
                                // still fills its slot in the merged image.
                                bitmaps.add(errorDrawable!!.toBitmap())
                                if (users.size > 0) {
                                    loadBitmaps(users, dialog)
                                } else {
                                    composeImage(dialog)
                                }
                            }

                            override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                                bitmaps.add(resource)
                                if (users.size > 0) {
                                    loadBitmaps(users, dialog)
                                } else {
                                    composeImage(dialog)
                                }
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * More than two bitmaps use the three-tile merge; otherwise the two-tile merge is used. The
     * merged image is written to a file and uploaded as the dialog photo.
     */
    private fun composeImage(dialog: EricDialog) {
        val composer = BitmapComposer(bitmaps, this)
        val file = bitmapToFile(if (bitmaps.size > 2) composer.mergedThreeBitmap() else composer.mergedTwoBitmap(), this)
        EricChatHelper.updateEricDialogPhoto(dialog, file, ComposeImageCallback())
    }

    /**
     * Appends one message to the adapter. A date header is added whenever the section label
     * differs from the previous message's label, so messages must arrive in time order. Type 0
     * becomes a retract notice, a sent row or a received row. Type 1 becomes a notice. Other types
     * add no row. Finally, a message from someone else is marked read when it has no read entry
     * for the current user.
     */
    internal fun showEricMessage(ericMessage: EricMessage) {
        // system notices carry this marker in the body
        if (ericMessage.body.contains("#@#upupdowndownleftleftrightrightabab")) {
            ericMessage.type = 1
        }
        // On the first message this adds the header. The type branches then compute the same
        // label, so no duplicate header is added.
        if (displayDate == "") {
            displayDate = getMessageTimeStringForSection(ericMessage.created_at.time, this)
            messageAdapter.add(ChatSectionDate(displayDate))
        }
        when (ericMessage.type) {
            0 -> {
                tempDate = getMessageTimeStringForSection(ericMessage.created_at.time, this)
                if (tempDate != displayDate) {
                    displayDate = tempDate
                    messageAdapter.add(ChatSectionDate(displayDate))
                }
                // A revoked message is shown as "<name> <retracted text>". If the sender is not in
                // EricUsersHolder, the exception is printed and no row is added.
                if (ericMessage.revoke_at != null) {
                    val user = EricUsersHolder.getUserById(ericMessage.user_id)
                    try {
                        ericMessage.body = "${user!!.name} ${resources.getString(R.string.message_retract)}"
                        messageAdapter.add(ChatEricNotice(ericMessage))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (ericMessage.user_id == MainActivity.currentEricUser.id) {
                    handleSenderEricMessage(ericMessage)
                } else {
                    handleReceiverEricMessage(ericMessage)
                }
            }
            1 -> {
                tempDate = getMessageTimeStringForSection(ericMessage.created_at.time, this)
                if (tempDate != displayDate) {
                    displayDate = tempDate
                    messageAdapter.add(ChatSectionDate(displayDate))
                }
                // Only the tag text is removed; the rest of the body is passed to the notice row
                // unchanged.
                if (ericMessage.body.contains("-Join-")) {
                    ericMessage.body = ericMessage.body.replace("-Join-", "")
                }
                if (ericMessage.body.contains("-Leave-")) {
                    ericMessage.body = ericMessage.body.replace("-Leave-", "")
                }
                if (ericMessage.body.contains("-Change-")) {
                    ericMessage.body = ericMessage.body.replace("-Change-", "")
                }
                // Applies only in the English locale: a notice whose body contains this fixed
                // prefix is replaced with fixed English text.
                if (BasicActivity.dLocale == Locale.ENGLISH && ericMessage.body.contains("#@#upupdowndownleftleftrightrightabab大家好我是Jordan")) {
                    ericMessage.body = "Hello, everyone. i'm Jordan. In order to maintain an open, equal and smooth information communication environment, so that everyone can express their opinions freely, we have created the CEO mailbox. \\n In an anonymous way, you can directly share your thoughts on the company with the senior executives, and we hope to make the company better together!"
                }
                messageAdapter.add(ChatEricNotice(ericMessage))
            }
        }
        // Collects this user's read receipts; an empty result means the message has not been
        // marked as read yet.
        val readByMe = ericMessage.read.toList().filter {
            it.user_id == MainActivity.currentEricUser.id
        }
        if (readByMe.isEmpty() && ericMessage.user_id != MainActivity.currentEricUser.id) {
            setReadMessage(ericMessage.id)
        }
    }

    /**
     * Only the first attachment's MIME type chooses the row type; the when covers both FileType
     * values.
     */
    private fun handleReceiverEricMessage(ericMessage: EricMessage) {
        if (ericMessage.attachments.isEmpty()) {
            messageAdapter.add(ChatEricFrom(ericMessage, this, "", this))
        } else {
            val attachments = ericMessage.attachments
            Log.d(TAG, attachments.toString())
            val item = when (FileType.parse(attachments[0].mime_type)) {
                FileType.Image -> EricFromImage(ericMessage, this, "", this)
                FileType.Application -> ChatEricFromFile(ericMessage, this, "", this)
            }
            messageAdapter.add(item)
        }
    }

    /**
     * Sent rows also receive the dialog type, unlike received rows.
     */
    private fun handleSenderEricMessage(ericMessage: EricMessage) {
        if (ericMessage.attachments.isEmpty()) {
            messageAdapter.add(ChatEricTo(ericMessage, this, ericDialog.type, this))
        } else {
            val attachments = ericMessage.attachments
            Log.d(TAG, attachments.toString())
            val item = when (FileType.parse(attachments[0].mime_type)) {
                FileType.Image -> EricToImage(ericMessage, this, this, ericDialog.type)
                FileType.Application -> ChatEricToFile(ericMessage, this, ericDialog.type, this)
            }
            messageAdapter.add(item)
        }
    }

    /**
     * Keeps the layout manager set by the layout file so setDefaultToToolBar can put it back; the
     * layout must declare one, or !! throws.
     */
    private fun setAdapterToRecycleView() {
        originalLayoutManager = chat_message_recyclerview.layoutManager!!
        chat_message_recyclerview.adapter = messageAdapter
    }

    /**
     * True while the attachment panel is open and the plus icon is rotated; showReplyBlock uses it
     * to close the panel consistently.
     */
    private var isRotate: Boolean = false

    /**
     * Private dialogs lose the group-only tools.
     */
    private fun initialUI() {
        // private chat rooms hide the group tools
        if (ericDialog.type == 3) {
            changeUiWhenPrivate()
        }
        if (ericDialog.type == DialogType.Personal.typeCode) {
            changeUiWhenPrivate()
        }
        scroll_down.setOnClickListener {
            chat_message_recyclerview.smoothScrollToPosition(messageAdapter.itemCount - 1)
        }

        // The jump-down button is shown only when there are more than 10 rows and the last row is
        // not fully visible.
        chat_message_recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = chat_message_recyclerview.layoutManager as LinearLayoutManager
                if (messageAdapter.itemCount > 10 && linearLayoutManager.findLastCompletelyVisibleItemPosition() != (messageAdapter.itemCount - 1)) {
                    scroll_down.visibility = View.VISIBLE
                } else {
                    scroll_down.visibility = View.GONE
                }
            }
        })
        // Enlarges the tap targets of the small bottom-bar buttons through the shared helper.
        changeTouchableAreaOfView(send_msg_btn, 200)
        changeTouchableAreaOfView(add_attechment, 200)
        changeTouchableAreaOfView(camera_btn, 200)
        changeTouchableAreaOfView(gallery_btn, 200)
        changeTouchableAreaOfView(file_btn, 200)
        // The search arrows stay disabled until setUpSearchNavigate finds matches.
        navi_down.isEnabled = false
        navi_up.isEnabled = false
        // Moves to the next match and shows a one-based counter; for example, index 1 of three
        // matches reads "2 / 3". Both arrows are then re-enabled from the new bounds.
        navi_down.setOnClickListener {
            if (navigationIndex < resultOfIndex.size - 1) {
                navigationIndex += 1
                chat_message_recyclerview.smoothScrollToPosition(resultOfIndex[navigationIndex])
                searched_result_number.text = "${navigationIndex + 1} / ${resultOfIndex.size}"
            }
            navi_down.isEnabled = navigationIndex < resultOfIndex.size - 1
            navi_up.isEnabled = navigationIndex >= 1


        }

        // Mirrors navi_down: it moves back one match, and stops at the first.
        navi_up.setOnClickListener {
            if (navigationIndex >= 1) {
                navigationIndex -= 1
                chat_message_recyclerview.smoothScrollToPosition(resultOfIndex[navigationIndex])
                searched_result_number.text = "${navigationIndex + 1} / ${resultOfIndex.size}"
            }
            navi_down.isEnabled = navigationIndex < resultOfIndex.size - 1
            navi_up.isEnabled = navigationIndex >= 1
        }

        // Trimmed blank input is ignored. Sending clears the stored draft, so onDestroy does not
        // restore text that was already sent. In reply mode the parent is the last long-pressed
        // message, and the reply block closes after sending.
        send_msg_btn.setOnClickListener {


            val textString = input_text.text.toString().trim()
            if (textString.isEmpty()) return@setOnClickListener
            input_text.setText("")
            userDataManager.saveUserLanguage(ericDialog.id.toString(), "")
            if (isReplyMessage) {
                selectedMessage?.let {
                    sendEricReplyMessage(textString, it.id)
                    dismissReplyBlock()
                }

            } else {
                sendEricMessage(textString)
            }

        }

        add_attechment.setOnClickListener {
            addAttachmentAnimation()

        }

        // The camera result comes back under CAMERA_IMAGE_REQ_CODE, where the returned file path
        // is uploaded.
        camera_btn.setOnClickListener {
            ImagePicker.with(this)
                    .provider(ImageProvider.CAMERA)
                    .compress(2048)
                    .start(CAMERA_IMAGE_REQ_CODE)
        }

        gallery_btn.setOnClickListener {
            openAlbum()
        }

        // The file screen gets this dialog and returns the created message under REQUREST_PDF_FILE
        // with PDF_REQ_CODE.
        file_btn.setOnClickListener {
            val intent = Intent(this, ChatFileActivity::class.java)
            intent.putExtra("eric_dialog_for_pdf", ericDialog as Parcelable)

            startActivityForResult(intent, PDF_REQ_CODE)
        }

        scrollRecycleViewToHideKeyboard()

        // Tapping the mask closes the tools bar.
        transparent_mask_view.setOnClickListener {
            toggleTopToolsBar()
            isToolbarShown = false
        }

        reply_cancel_button.setOnClickListener {
            dismissReplyBlock()
        }
    }

    /**
     * Opens the multi-image selector, with up to 99 images and no camera tile, only when storage
     * read access is granted. Otherwise it requests the permission, and onRequestPermissionsResult
     * calls this again on grant.
     */
    private fun openAlbum() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            MultiImageSelector.create().count(99).multi().showCamera(false).start(this, GALLERY_IMAGE_REQ_CODE)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 0)
        }
    }

    /**
     * Flips between the open and closed states. The icon turns 0 to 135 degrees on open and back
     * on close, and fillAfter keeps the final angle. The slide transition is started before each
     * visibility change so that the change animates.
     */
    private fun addAttachmentAnimation() {
        val rotate: RotateAnimation
        if (!isRotate) {
            rotate = RotateAnimation(0F, 135F,
                    Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F)
            isRotate = true
            toggleAttachmentLayout()
            attechment_layout.visibility = View.VISIBLE
        } else {
            rotate = RotateAnimation(135F, 0F,
                    Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F)
            toggleAttachmentLayout()
            attechment_layout.visibility = View.GONE
            isRotate = false

        }
        rotate.fillAfter = true
        rotate.duration = 200L
        rotate.interpolator = LinearInterpolator()
        add_attechment.startAnimation(rotate)

    }

    /**
     * When the attachment panel is open, it is closed through addAttachmentAnimation so that
     * isRotate and the icon stay in step. The plus button is then hidden, and the keyboard opens
     * for typing the reply.
     */
    private fun showReplyBlock() {
        reply_block.visibility = View.VISIBLE
        attechment_layout.visibility = View.GONE
        if (isRotate) {
            addAttachmentAnimation()
        }
        add_attechment.clearAnimation()
        add_attechment.visibility = View.GONE
        showKeyboard(input_text, this)
        isReplyMessage = true

    }

    /**
     * Leaves selectedMessage as it is; only the flag and the visible views are reset.
     */
    private fun dismissReplyBlock() {
        reply_block.visibility = View.GONE
        add_attechment.visibility = View.VISIBLE
        isReplyMessage = false

    }

    internal fun updateDialogWithName(updatedName: String) {
        ericDialog.name = updatedName
        setEricChatNameToActionBar()
    }


    /**
     * Only RESULT_OK results are handled; cancelled screens change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {

                GALLERY_IMAGE_REQ_CODE -> {
                    // The multi-image selector returns the chosen file paths under
                    // "select_result".
                    val selectedPaths: MutableList<String>? = data!!.getStringArrayListExtra("select_result")
                    if (selectedPaths != null) {
                        fileList.clear()
                        for (i in selectedPaths) {
                            fileList.add(File(i))
                        }
                        stopReloadMessage = true
                        uploadImageToEricServer(fileList[0])
                    }
                }

                CAMERA_IMAGE_REQ_CODE -> {
                    // Stops the resume that follows from reloading history over the placeholder
                    // row added by the upload.
                    stopReloadMessage = true
                    val uri = data?.data!!
                    val path = uri.toString()

                    val raw_path = path.replace("file://", "")
                    val auth_path = raw_path
                    val file = File(auth_path)
                    Log.d(TAG, "Upload file")
                    uploadImageToEricServer(file)
                }
                PDF_REQ_CODE -> {

                    // The new PDF message is added to the list, the shared holder and the screen
                    // directly, without a history reload.
                    val msg = data?.getParcelableExtra<EricMessage>(REQUREST_PDF_FILE)!!
                    ericMessageList.add(msg)
                    EricMessageHolder.addMessage(msg)
                    showEricMessage(msg)
                }

                // After a rename, the title is updated; onResume, which follows, reloads the history.
                REQ_DIALOG_NAME -> {
                    Log.d(TAG, "OnActivityResult update name is called")

                    val updatedName: String = data?.getStringExtra(UPDATE_NAME)
                            ?: ""
                    updateDialogWithName(updatedName)
                    data?.removeExtra(UPDATE_NAME)

                }
                REQ_DIALOG_MEMBER -> {
                    Log.d(TAG, "OnActivityResult update Member is called")

                    // Either of two extras can carry the changed dialog. Each one replaces
                    // ericDialog and refreshes the title; onResume reloads the history.
                    data?.getParcelableExtra<EricDialog>(UPDATED_GROUP_DIALOG)?.let {
                        ericDialog = it
                        setEricChatNameToActionBar()
                        data.removeExtra(UPDATED_GROUP_DIALOG)
                    }
                    // update ui when getting message from two way
                    data?.getParcelableExtra<EricDialog>(ADD_MEMBER)?.let {
                        ericDialog = it
                        setEricChatNameToActionBar()
                        data.removeExtra(ADD_MEMBER)
                    }

                }
                REQ_TRANSFER -> {

                    // Maps each transferred message to its cached target dialog and drops unknown
                    // ones, then shows the banner. It gathers every recipient id from those
                    // dialogs and removes the current user before sending a push with the first
                    // message's body.
                    data?.getParcelableArrayListExtra<EricMessage>(TRANSFER_ERIC_MESSAGES)?.let { transferEricMessages ->

                        val messages = transferEricMessages.toMutableList()
                        val dialogs = messages.map {
                            EricDialogHolder.getChatDialogById(it.dialog_id.toString())
                        }.filterNotNull()
                        setupCustomizeToast(dialogs)

                        val users = dialogs.map {
                            getQbIdsFromEricDialogForTransfer(it)
                        }.flatten().toMutableList()

                        try {
                            // Uses original_id parsed as an Int when it is non-empty, and
                            // otherwise the user id.
                            val currentEricUserId = MainActivity.currentEricUser.original_id.length.takeIf { it > 0 }?.let {
                                MainActivity.currentEricUser.original_id.toInt()
                            }
                                    ?: MainActivity.currentEricUser.id
                            users.remove(currentEricUserId)
                            val message = transferEricMessages[0].body
                            val sendMessage = this.resources.getString(R.string.send_message_push)

                            callPushNotification(message, users, sendMessage)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // permissions and grantResults are parallel arrays, so the same index pairs each
        // permission with its result.
        permissions.indices.forEach {
            when (permissions[it]) {
                Manifest.permission.READ_EXTERNAL_STORAGE -> {
                    if (grantResults[it] == PackageManager.PERMISSION_GRANTED)
                        openAlbum()
                    else
                        Toast.makeText(this, "需要允許存取權限", Toast.LENGTH_LONG).show()
                }
            }
        }


    }

    /**
     * Shows a banner with up to three target dialog photos and text chosen by count; one dialog
     * names it in full, and more use the first name with "etc". After 5 seconds a daemon Timer
     * hides the banner and resets it, posting to the UI thread because the timer runs on its own
     * thread.
     */
    private fun setupCustomizeToast(_dialogs: List<EricDialog>) {
        transfer_bar.visibility = View.VISIBLE
        transfer_image1.visibility = View.VISIBLE

        val dialogs = mutableListOf<EricDialog>()
        dialogs.addAll(_dialogs)
        transfer_message.text = when {
            dialogs.isNotEmpty() -> {
                when (dialogs.size) {
                    1 -> {
                        if (isValidContextForGlide(this)) {
                            Glide.with(this).load(dialogs[0].photo).error(R.drawable.chat_profilepic_one).into(transfer_image1)
                        }
                        "${resources.getString(R.string.already)}${dialogs[0].name}${resources.getString(R.string.transfer_message)} "
                    }

                    2 -> {
                        transfer_image2.visibility = View.VISIBLE
                        if (isValidContextForGlide(this)) {
                            Glide.with(this).load(dialogs[0].photo).error(R.drawable.chat_profilepic_one).into(transfer_image1)
                            Glide.with(this).load(dialogs[1].photo).error(R.drawable.chat_profilepic_one).into(transfer_image2)
                        }
                        "${resources.getString(R.string.already)}${truncateStringForGroupDialog(dialogs[0].name)}  ${resources.getString(R.string.etc)},${resources.getString(R.string.transfer_message)}"
                    }
                    else -> {
                        transfer_image2.visibility = View.VISIBLE
                        transfer_image3.visibility = View.VISIBLE
                        if (isValidContextForGlide(this)) {
                            Glide.with(this).load(dialogs[0].photo).error(R.drawable.chat_profilepic_one).into(transfer_image1)
                            Glide.with(this).load(dialogs[1].photo).error(R.drawable.chat_profilepic_one).into(transfer_image2)
                            Glide.with(this).load(dialogs[2].photo).error(R.drawable.chat_profilepic_one).into(transfer_image3)
                        }
                        "${resources.getString(R.string.already)}${truncateStringForGroupDialog(dialogs[0].name)}  ${resources.getString(R.string.etc)},${resources.getString(R.string.transfer_message)}"

                    }

                }
            }
            else -> {
                "${resources.getString(R.string.transfer_message)} "
            }
        }

        Timer("schedule", true).schedule(5000) {
            this@ChatDetailActivity.runOnUiThread {
                transfer_bar.visibility = View.GONE
                transfer_message.text = ""
                transfer_image1.visibility = View.GONE
                transfer_image2.visibility = View.GONE
                transfer_image3.visibility = View.GONE
            }
        }
    }

    /**
     * A placeholder row is appended first, and its position is given to the callback so the
     * placeholder can be replaced when the upload finishes. The add also triggers the
     * scroll-to-bottom observer.
     */
    internal fun uploadImageToEricServer(file: File) {
        val dummyImage = DummyImageItem()
        messageAdapter.add(dummyImage)
        val index = messageAdapter.getAdapterPosition(dummyImage)

        EricChatHelper.postFileToEricServer(ericDialog, file, UploadImageCallback(this, index, dummyImage))
    }

    // Function to send Eric reply message
    private fun sendEricReplyMessage(message: String, parentId: Int) {
        EricChatHelper.createEricReplyMessage(ericDialog, message, parentId, 0, SendEricReplyMessageCallback(this))
    }




    private fun sendEricMessage(message: String) {
        EricChatHelper.createEricMessage(ericDialog, message, 0, SendEricMessageCallback(this))
    }


    private lateinit var originalLayoutManager: RecyclerView.LayoutManager
    private var isToolbarShown: Boolean = false

    /**
     * Every insert, including each row of a history load, scrolls toward the newest row.
     */
    private fun adapterInsertItemListener() {
        messageAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                chat_message_recyclerview.layoutManager?.smoothScrollToPosition(chat_message_recyclerview, null, messageAdapter.itemCount)
            }
        })
    }

    /**
     * Any touch on the list hides the keyboard. Returning false lets the list still handle the
     * touch and scroll.
     */
    private fun scrollRecycleViewToHideKeyboard() {
        chat_message_recyclerview.setOnTouchListener { view, motionEvent ->
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input_text.windowToken, 0)
            false
        }
    }

    /**
     * Replaces the action bar content with abs_layout, which supplies the tvTitle used by
     * setEricChatNameToActionBar.
     */
    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.elevation = 0F
    }

    /**
     * The tools button is hidden for CEO dialogs, based on the flag read from the intent.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat_tool, menu)
        val toolsDown = menu?.findItem(R.id.tools_down)
        toolsDown?.isVisible = !isCeoDialog

        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {

            R.id.home -> {
                onBackPressed()
                return true
            }

            // Opens or closes the top tools bar together with its mask.
            R.id.tools_down -> {
                toggleTopToolsBar()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun toggleTopToolsBar() {
        if (isToolbarShown)
            setDefaultToToolBar()
        else setMaskToToolbar()
    }

    /**
     * Puts back the original layout manager and re-enables input that setMaskToToolbar turned off.
     */
    private fun setDefaultToToolBar() {
        chat_top_tools_bar.visibility = View.GONE
        transparent_mask_view.visibility = View.GONE
        chat_message_recyclerview.layoutManager = originalLayoutManager
        input_text.isEnabled = true
        add_attechment.isEnabled = true
        isToolbarShown = false
    }

    /**
     * While the mask covers the chat, typing and attachments are disabled and the stacked-from-end
     * manager is used.
     */
    private fun setMaskToToolbar() {
        chat_top_tools_bar.visibility = View.VISIBLE
        transparent_mask_view.visibility = View.VISIBLE
        input_text.isEnabled = false
        add_attechment.isEnabled = false

        chat_message_recyclerview.layoutManager = customLayoutManager
        isToolbarShown = true

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The result must be set before the activity closes, so sendDialogId, which also finishes,
     * runs before super.
     */
    override fun onBackPressed() {
        sendDialogId()
        super.onBackPressed()
    }

    /**
     * Reports this message id as the last one read in this dialog.
     */
    private fun setReadMessage(lastMessageRead: Int) {
        EricChatHelper.readLastEricMessageId(ericDialog.id, lastMessageRead, SetReadMessageCallback(this))
    }

    /**
     * Returns the dialog's Int id under "eric_dialog_id" so the caller can tell which dialog was
     * open.
     */
    internal fun sendDialogId() {
        Log.d(TAG, "sendDialogId is called")
        val intent = Intent()
        intent.putExtra("eric_dialog_id", ericDialog.id)
        setResult(Activity.RESULT_OK, intent)
        finish()

    }

    private fun initialSettingBar() {
        card_people.setOnClickListener {
            // Results come back under REQ_DIALOG_MEMBER and REQ_DIALOG_NAME, where the dialog is
            // replaced or renamed and the history is reloaded.
            GroupPeopleActivity.startForResult(this, REQ_DIALOG_MEMBER, ericDialog)
        }

        card_setting.setOnClickListener {
            GroupSettingActivity.startForResult(this, REQ_DIALOG_NAME, ericDialog)


        }

        // Search closes the tools bar and swaps the bottom input bar for the search bar.
        card_search.setOnClickListener {
            toggleTopToolsBar()
            search_text_bar.visibility = View.VISIBLE
            chat_bottom_bar.visibility = View.GONE
            search_bar_indicator.visibility = View.VISIBLE
        }


        card_quit.setOnClickListener(LeaveGroupClickListener(this))
        cancel_search_feature.setOnClickListener {
            search_text_bar.visibility = View.GONE
            chat_bottom_bar.visibility = View.VISIBLE
            search_bar_indicator.visibility = View.GONE
        }

        // On every query change, the results are rebuilt by scanning all rows. Text rows get the
        // query through setFilter, and those whose body contains it (case-sensitive) are recorded
        // by position; image and file rows are not searched. Example: if rows 3 and 8 contain
        // "ok", resultOfIndex becomes [3, 8].
        search_et.onQueryChanged {
            cancel_text_search.visibility = View.VISIBLE
            resultOfIndex.clear()
            var index = 0

            while (index < messageAdapter.itemCount) {
                val item = messageAdapter.getItem(index)
                if (item is ChatEricTo) {
                    (item).setFilter(it)
                    if (it.isNotEmpty() && item.message.body.contains(it)) {
                        resultOfIndex.add(index)
                    }
                } else if (item is ChatEricFrom) {
                    (item).setFilter(it)
                    if (it.isNotEmpty() && item.message.body.contains(it)) {
                        resultOfIndex.add(index)
                    }
                }
                index++
            }


            setUpSearchNavigate()
        }

        // Clearing the field fires onQueryChanged with an empty query, which clears the results.
        cancel_text_search.setOnClickListener {
            search_et.setText("")
            cancel_text_search.visibility = View.GONE
        }
    }

    /**
     * The flag lives in the companion object, so it is shared by all instances and is overwritten
     * each time the screen opens.
     */
    private fun checkIsCeoDialog(intent: Intent) {
        intent.getBooleanExtra("CEO dialog", false).let {
            isCeoDialog = it

        }

    }

    private fun initialUserDataManager() {
        userDataManager = UserDataManager(this)
    }

    /**
     * Removes the people, quit and setting cards from the tools layout. The search card gets a
     * fresh id, the constraints are cloned, and the card's start is pinned to the parent's start
     * with a margin of 40 before they are applied again.
     */
    private fun changeUiWhenPrivate() {
        val constraintLayout: ConstraintLayout = findViewById(R.id.chat_tools)

        val constraintSet: ConstraintSet = ConstraintSet()
        constraintLayout.removeView(card_people)
        constraintLayout.removeView(card_quit)
        constraintLayout.removeView(card_setting)
        card_search.id = View.generateViewId()
        constraintSet.clone(constraintLayout)
        constraintSet.connect(card_search.id, ConstraintSet.START, constraintLayout.id, ConstraintSet.START, 40)

        constraintSet.applyTo(constraintLayout)
    }

    /**
     * The card greyed by the last text popup and its original background, which
     * restoreLongClickView puts back.
     */
    private var originCardViewColor: ColorStateList? = null
    private var originalCardView: CardView? = null

    /**
     * The highlight is restored first, whatever is chosen. Retract sends the dialog and message
     * ids to the server, with RetractCallback holding both the message and this activity. Reply
     * fills the reply block from selectedMessage. Transfer opens the transfer screen, whose result
     * arrives under REQ_TRANSFER.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        restoreLongClickView()
        when (item?.itemId) {
            R.id.copy_message -> {
                copyMessage()
                Toast.makeText(this, "Message Copied", Toast.LENGTH_SHORT).show()
            }

            R.id.retract -> {
                Toast.makeText(this, "Message Retracted", Toast.LENGTH_SHORT).show()
                selectedMessage?.let {
                    EricChatHelper.retractEricMessageId(it.dialog_id, it.id, RetractMessageCallback(it, this))
                }
            }

            R.id.reply -> {
                showReplyBlock()
                setupReplyBlock(selectedMessage)

            }

            R.id.transfer -> {
                selectedMessage?.let {
                    ChatMessageTransferActivity.startForResult(this, REQ_TRANSFER, ericDialog.id, it.id)
                }
            }
        }
        return true
    }

    /**
     * Shows the quoted sender, the avatar, and either the body or, for an attachment, its name
     * decoded as UTF-8.
     */
    private fun setupReplyBlock(message: EricMessage?) {
        message?.let {
            this.reply_name.text = it.user.name

            if (it.attachments.isEmpty()) {
                reply_message.visibility = View.VISIBLE
                reply_to_image_card_View_detail.visibility = View.GONE
                reply_message.text = it.body
            } else {
                reply_message.visibility = View.VISIBLE
                reply_to_image_card_View_detail.visibility = View.GONE

                reply_message.text = decodeToUTF8(it.attachments[0].name)
            }

            val url = getUrl(it.user)
            if (isValidContextForGlide(this)) {
                Glide.with(this).load(url)
                        .apply(getRequestOptionsCacheStrategyAvatar())
                        .into(reply_avatar)
            }

        }

    }

    /**
     * Replaces the row at selectedposition with a fresh sent row: type 1 is text, 2 is image and 3
     * is file. Any other type only removes the row. The position must still point at the same
     * message. Errors are printed and swallowed.
     */
    internal fun updateReadMessage(message: EricMessage, type: Int) {
        try {
            Log.d(TAG, "replace origin message")
            messageAdapter.removeGroup(selectedposition)
            when (type) {
                1 -> messageAdapter.add(selectedposition, ChatEricTo(message, this, ericDialog.type, this))
                2 -> messageAdapter.add(selectedposition, EricToImage(message, this, this, ericDialog.type))
                3 -> messageAdapter.add(selectedposition, ChatEricToFile(message, this, ericDialog.type, this))
            }
            messageAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Swaps the row at selectedposition for a notice reading "<name> <retracted text>". An unknown
     * sender throws and is caught after the row has been removed.
     */
    internal fun retractMessage(message: EricMessage) {
        try {
            messageAdapter.removeGroup(selectedposition)
            val user = EricUsersHolder.getUserById(message.user_id)
            message.body = "${user!!.name} ${resources.getString(R.string.message_retract)}"
            messageAdapter.add(selectedposition, ChatEricNotice(message))
            messageAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun copyMessage() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("message", copiedMessage)
        clipboard.setPrimaryClip(clip)
    }


    /**
     * Saves the card and its color before greying it, so restoreLongClickView can undo the change.
     */
    private fun updateLongClickView(cardView: CardView) {

        originCardViewColor = cardView.cardBackgroundColor
        originalCardView = cardView
        cardView.setCardBackgroundColor(Color.GRAY)


    }

    internal fun restoreLongClickView() {
        originCardViewColor?.let {
            originalCardView?.setCardBackgroundColor(it)
        }

    }

    /**
     * With no matches, both arrows are disabled and the counter is cleared. Otherwise the list
     * jumps to the first match, and the down arrow is enabled only when there is more than one
     * match.
     */
    private fun setUpSearchNavigate() {

        if (resultOfIndex.isEmpty()) {
            navi_down.isEnabled = false
            navi_up.isEnabled = false
            searched_result_number.text = ""
            return
        }
        navigationIndex = 0


        chat_message_recyclerview.smoothScrollToPosition(resultOfIndex[navigationIndex])
        navi_down.isEnabled = resultOfIndex.size > 1
        searched_result_number.text = "1 / ${resultOfIndex.size}"
    }





    /**
     * The sender is the department name, with one value mapped to a short code. The subject is the
     * current user's name for personal dialogs and the dialog name otherwise. The receivers are
     * the given ids minus the current user, comma-joined; at least one other id is expected. All
     * text values are URL-encoded as UTF-8. The request runs asynchronously, and both outcomes are
     * only logged.
     */
    internal fun callPushNotification(message: String, qbIds: List<Int>, subject: String) {

        val sender = MainActivity.currentEmployeeProfile.user_dept_name1.let {
            when (it) {
                "AIBI TECH" -> "AIBI"
                else -> it
            }
        }
        val subject = ericDialog.name.let {
            when (ericDialog.type) {
                DialogType.Personal.typeCode -> MainActivity.currentEmployeeProfile.user_name
                else -> it
            }
        }

        val allUserWithOutSelf = qbIds.filter {
            it != MainActivity.currentEricUser.id
        }

        val receiver = when {
            allUserWithOutSelf.size > 1 -> allUserWithOutSelf.joinToString(",")
            else -> allUserWithOutSelf[0].toString()
        }


        val request = urlRequestBuilderForPost("$YAMANIAPI/api/Notification?Type=QBID&NotifyType=Talk&Comp=${URLEncoder.encode(sender.toString(), "UTF-8")}&Subject=${URLEncoder.encode(subject.toString(), "UTF-8")}&Msg=${URLEncoder.encode(message, "UTF-8")}&Receiver=$receiver")

        Log.d(TAG, "receiver $receiver")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val res: String = getResponseBodyString(response)
                Log.d(TAG, "response for push notification $res")
            }

        })
    }

    /**
     * Opens the read-receipt details for the tapped message.
     */
    override fun onReadTextClick(ericMessage: EricMessage) {
        ChatReadDetailActivity.startMe(this, ericDialog, ericMessage)
    }

    /**
     * Returns a copy whose user name and username show the dialog name.
     */
    private fun toAnonymousMessage(ericMessage: EricMessage): EricMessage {
        val message = ericMessage.copy()
        message.user.name = ericDialog.name.toString()
        message.user.username = ericDialog.name.toString()
        return message
    }


    /**
     * Search navigation state and the CEO flag are static, so they are shared by all instances of
     * this screen.
     */
    companion object {
        private var isCeoDialog: Boolean = false
        private var navigationIndex = 0
        private var resultOfIndex = mutableListOf<Int>()
        private val REQ_DIALOG_NAME = 105
        private val REQ_TRANSFER = 107
        private val REQ_DIALOG_MEMBER = 106
        private val CAMERA_IMAGE_REQ_CODE = 103


        /**
         * Passes the dialog as a parcelable under the key that receiveEricDialogForCurrentChatRoom
         * reads.
         */
        fun startForResult(activity: ChatFragment, requestCode: Int, ericDialog: EricDialog) {
            val intent = Intent(activity.activity, ChatDetailActivity::class.java)
            intent.putExtra("eric_dialog_id", ericDialog as Parcelable)
            activity.startActivityForResult(intent, requestCode)
        }

        fun startForResult(activity: ChatFragment, requestCode: Int, ericDialog: EricDialog, isNewDialog: Boolean) {
            val intent = Intent(activity.activity, ChatDetailActivity::class.java)
            intent.putExtra("eric_dialog_id", ericDialog as Parcelable)
            intent.putExtra("isNewDialog", isNewDialog)
            activity.startActivityForResult(intent, requestCode)
        }

        fun startForResult(activity: Activity, requestCode: Int, ericDialog: EricDialog) {
            val intent = Intent(activity, ChatDetailActivity::class.java)
            intent.putExtra("eric_dialog_id", ericDialog as Parcelable)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Same as startForResult, with the CEO flag that hides the tools button and drives
         * checkIsCeoDialog.
         */
        fun startCeoDialogForResult(activity: Activity, requestCode: Int, ericDialog: EricDialog) {
            val intent = Intent(activity, ChatDetailActivity::class.java)
            intent.putExtra("eric_dialog_id", ericDialog as Parcelable)
            intent.putExtra("CEO dialog", true)
            activity.startActivityForResult(intent, requestCode)
        }


        /**
         * Greys the pressed card and chooses the menu with retract for the user's own messages. It
         * stores the body for copy and the message for the other actions, then shows the menu. The
         * companion function can set the activity's private fields because it is in the same
         * class.
         */
        private fun showPopupMenu(activity: ChatDetailActivity, cardView: View, message: EricMessage, isRight: Boolean) {
            val popup = PopupMenu(activity, cardView)
            activity.updateLongClickView(cardView as CardView)

            popup.setOnMenuItemClickListener(activity)

            val inflater: MenuInflater = popup.menuInflater



            if (isRight) inflater.inflate(R.menu.chat_message_handle, popup.menu)
            else inflater.inflate(R.menu.chat_message_without_retract, popup.menu)



            activity.copiedMessage = message.body
            activity.selectedMessage = message
            popup.show()
            popup.setOnDismissListener(PopupDismissListener(activity))
        }
    }



    /**
     * Unlike showPopupMenu, this does not grey the row or update copiedMessage; only
     * selectedMessage is set.
     */
    private fun showImageLongClickPopupMenu(view: View, message: EricMessage, isRight: Boolean) {
        val popup = PopupMenu(this, view)

        popup.setOnMenuItemClickListener(this)

        val inflater: MenuInflater = popup.menuInflater



        if (isRight) inflater.inflate(R.menu.chat_image_handle, popup.menu)
        else inflater.inflate(R.menu.chat_image_without_retract, popup.menu)

        this.selectedMessage = message
        popup.show()
    }
}
