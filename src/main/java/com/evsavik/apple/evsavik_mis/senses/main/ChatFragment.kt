/*
 * Shows the user's chat dialogs of one ChatRoomType in a RecyclerView and keeps them current. Each
 * onResume fetches the full dialog list over HTTP, replaces the contents of EricDialogHolder with
 * it and redraws through updateDialogs, which hands ordering to sortBy. A socket listener
 * registered in onStart refetches a single dialog whenever a message-created event arrives.
 * Arguments left in the fragment's bundle make onResume either open an existing private dialog or
 * create a new one; creating a type "2" dialog is followed by two chained system messages, the
 * detail screen and a push. setCharRoomType must run before any list rebuild, because charRoomType
 * is lateinit.
 */
package com.evsavik.apple.evsavik_mis.senses.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.victor.loading.rotate.RotateLoading
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.MainApplication
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.API_BASE_URL
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.enums.CeoAnonymousSort
import com.evsavik.apple.evsavik_mis.enums.ChatRoomType
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_CHAT_CREATE
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_CHAT_NAME
import com.evsavik.apple.evsavik_mis.extension.FROM_PROJECT_CHAT
import com.evsavik.apple.evsavik_mis.extension.FROM_PROJECT_CHAT_IDS
import com.evsavik.apple.evsavik_mis.extension.FROM_PROJECT_CHAT_NAME
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.onQueryChanged
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApi
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.helper.eric.authObject
import com.evsavik.apple.evsavik_mis.helper.eric.getEricOccupantsNamesStringFromList
import com.evsavik.apple.evsavik_mis.helper.eric.getEricUsersFromEricDialog
import com.evsavik.apple.evsavik_mis.helper.eric.getQbIdsFromEricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricDialogHistoryItem
import com.evsavik.apple.evsavik_mis.senses.chat.ChatDetailActivity
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * State is split between this instance and shared holders: dialogs live in EricDialogHolder, users
 * in EricUsersHolder, tokens and the current profile on MainActivity, and the socket comes from
 * MainApplication.
 */
class ChatFragment : Fragment() {
    val TAG = ChatFragment::class.java.simpleName

    /**
     * The backslashes are escaped, so the socket sees the event name App\Events\MessageCreated.
     */
    private val SOCKET_IO_MESSAGE_CREATED_LISTENER = "App\\Events\\MessageCreated"

    /**
     * Recovers from a drop by running the whole socket setup again; it is registered only after a
     * connect (in onSocketConnect or setUpSocket) and removed in onStop.
     */
    private val onSocketDisconnect = Emitter.Listener {
        setUpSocket()
    }

    /**
     * Payloads are used only when exactly two arguments arrive, and only the second is parsed. Its
     * dialog_id is then fetched, so the holder receives the server's copy of that dialog before
     * the list is redrawn.
     */
    private val onMessageCreate = Emitter.Listener {
        activity?.runOnUiThread {
            Log.d(TAG, "Received message")
            if (it.size == 2) {
                try {
                    Log.d(TAG, "${it[0]}")
                    val gson = GsonBuilder().create()

                    Log.d(TAG, it[1].toString())
                    // A malformed payload throws here and is caught below, so one bad event leaves
                    // the list untouched.
                    val message = gson.fromJson(it[1].toString(), EricMessage::class.java)
                    Log.d(TAG, "${message}")
                    EricChatHelper.getEricDialogById(
                        message.dialog_id,
                        object : EricEntityCallback<EricDialog> {
                            override fun onError(e: Exception?) {
                                e?.printStackTrace()
                            }

                            override fun onSuccess(ericDialog: EricDialog?) {
                                // If the fragment has been detached, activity is null and the
                                // update is dropped; a null dialog is also ignored.
                                activity?.runOnUiThread {
                                    if (ericDialog != null) {
                                        EricDialogHolder.addDialog(ericDialog)
                                        updateDialogs()
                                        Log.d(TAG, "message received")
                                    }
                                }
                            }

                        })

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * The socket object is shared through MainApplication; this fragment only adds and removes its
     * own listeners on it.
     */
    private var mSocket: Socket? = null

    /**
     * On each connect, this listener sends subscribe with authObject and re-adds the disconnect
     * listener. Calling off before on keeps the same listener from being registered twice.
     */
    private val onSocketConnect = Emitter.Listener {
        Log.d(TAG, "Server connected")
        mSocket?.emit("subscribe", authObject)
        mSocket?.off(Socket.EVENT_DISCONNECT, onSocketDisconnect)
        mSocket?.on(Socket.EVENT_DISCONNECT, onSocketDisconnect)
    }

    /**
     * Empty until createEricDialog writes the occupant names, immediately before
     * GROUP_ADD_MEMBER_MESSAGE is read.
     */
    internal var usersNames = ""

    /**
     * Called from onCreate. When the chat token is empty or the evsavik token is null, control
     * passes to MainActivity.restartApp, and context!! throws if the fragment is not attached.
     */
    private fun checkAppState() {
        if (MainActivity.ericToken.isEmpty() || MainActivity.evsavikToken == null) {
            MainActivity.restartApp(context!!)
        }
    }

    // System message posted when a group chat is created
    internal val CREATE_GROUP_CHAT_MESSAGE by lazy {
        "#@#upupdowndownleftleftrightrightabab ${MainActivity.currentEmployeeProfile.user_name} 創建群組"
    }

    /**
     * Built on each read, so it always reflects the current usersNames.
     */
    internal val GROUP_ADD_MEMBER_MESSAGE
        get() = "#@#upupdowndownleftleftrightrightabab ${usersNames} 加入了群組"

    private var projId = ""
    private var isFromProject = false
    /**
     * Name for the next dialog to be created. In onResume the project name is applied first and
     * the add-chat name second, so the add-chat name wins when both are present.
     */
    private var chatNameFromAddChat = ""

    private val client = ServerApi.evsavikHttpClient

    /**
     * Kept so that onStop can cancel the request. Each getEricDialogs overwrites it, so only the
     * newest call is cancelled.
     */
    private var dialogsCall: Call? = null


    /**
     * Selects which dialogs EricDialogHolder.getDialogList returns for this list; reading it
     * before setCharRoomType throws UninitializedPropertyAccessException.
     */
    lateinit var charRoomType: ChatRoomType

    /**
     * Returns this so the call can be chained after construction, e.g.
     * ChatFragment().setCharRoomType(type).
     */
    fun setCharRoomType(charRoomType: ChatRoomType): ChatFragment {
        this.charRoomType = charRoomType
        return this
    }

    /**
     * Title of the active sort, stored by sortBy and handed back to it by updateDialogs on every
     * redraw.
     */
    private var currentSortType = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here rather than in initUi, so one adapter instance serves every view this
        // fragment inflates.
        dialogListAdapter = GroupAdapter()
        checkAppState()
        // Starting with a non-empty title means the first updateDialogs passes this title to
        // sortBy instead of the LastTime fallback.
        currentSortType = CeoAnonymousSort.UnreadMessageFirst.getTitle(resources)
    }

    /**
     * Registers this fragment's listeners on the shared socket. When the socket is disconnected,
     * off-then-on resets the connect and message listeners before connect(). Any failure is
     * printed and ignored; this includes a null activity, which makes the non-null cast to
     * MainApplication throw.
     */
    private fun setUpSocket() {
        try {
            val app = this.activity?.application as MainApplication
            val authObj = authObject
            mSocket = app.getSocket()
            if (!mSocket!!.connected()) {
                mSocket?.off(Socket.EVENT_CONNECT, onSocketConnect)
                mSocket?.off(SOCKET_IO_MESSAGE_CREATED_LISTENER, onMessageCreate)
                mSocket?.on(Socket.EVENT_CONNECT, onSocketConnect)
                    ?.on(SOCKET_IO_MESSAGE_CREATED_LISTENER, onMessageCreate)
                mSocket?.connect()
            }

            // Runs when the socket is already connected but the message listener is missing, for
            // example after onStop and then onStart. No connect event will fire in that case, so
            // subscribe is sent here directly.
            if (!mSocket!!.listeners(SOCKET_IO_MESSAGE_CREATED_LISTENER).contains(onMessageCreate)) {
                Log.d(TAG, "add back newMesage listener on setup")
                mSocket?.emit("subscribe", authObj)
                mSocket?.on(SOCKET_IO_MESSAGE_CREATED_LISTENER, onMessageCreate)
                mSocket?.off(Socket.EVENT_DISCONNECT, onSocketDisconnect)
                mSocket?.on(Socket.EVENT_DISCONNECT, onSocketDisconnect)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pairs with the listener removal in onStop, so listeners exist only while the fragment is
     * started.
     */
    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart to setup socket")
        setUpSocket()
    }

    /**
     * Cancels this fragment's dialog list request and detaches its socket listeners; onStart
     * and onResume set them up again.
     */
    override fun onStop() {
        super.onStop()
        dialogsCall?.cancel()
        mSocket?.off(Socket.EVENT_CONNECT, onSocketConnect)
        mSocket?.off(SOCKET_IO_MESSAGE_CREATED_LISTENER, onMessageCreate)
        mSocket?.off(Socket.EVENT_DISCONNECT, onSocketDisconnect)
        Log.d(TAG, "remove all listeners")
    }

    /**
     * Refetches all dialogs, then consumes the launch arguments. Each argument is removed once
     * handled, so returning to this fragment neither reapplies the project name nor creates the
     * same dialog again.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume, reload all chat dialogs")
        getEricDialogs()
        Log.d(TAG, "Chat fragment is being on resume")
        // Both values are read before any removal below, and a dialog is created only if both are
        // present.
        val createdEUserIds = arguments?.getIntArray(FROM_ADD_CHAT_CREATE)?.toList()
        val chatName = arguments?.getString(FROM_ADD_CHAT_NAME)

        arguments?.getString(FROM_PROJECT_CHAT)?.let {
            projId = it
            isFromProject = true

            arguments?.remove(FROM_PROJECT_CHAT)
            // The project chat name is taken only when both FROM_PROJECT_CHAT_IDS and
            // FROM_PROJECT_CHAT_NAME exist.
            arguments?.getIntArray(FROM_PROJECT_CHAT_IDS)?.toList()?.let { project_chatRoom ->
                arguments?.getString(FROM_PROJECT_CHAT_NAME)?.let { prjChatRoom_name ->
                    arguments?.remove(FROM_PROJECT_CHAT_IDS)
                    arguments?.remove(FROM_PROJECT_CHAT_NAME)
                    chatNameFromAddChat = prjChatRoom_name
                }
            }
        }

        // Example: ids [4, 9] with the name "Team" set chatNameFromAddChat to "Team" and pass [4,
        // 9] to getSelectedEricUsersFromIDs.
        createdEUserIds?.let {
            chatName?.let {
                arguments?.remove(FROM_ADD_CHAT_CREATE)
                arguments?.remove(FROM_ADD_CHAT_NAME)
                chatNameFromAddChat = chatName
                getSelectedEricUsersFromIDs(createdEUserIds)
            }
        }
    }


    /**
     * Opens an existing private dialog when the selection, minus the current user, is exactly one
     * user who already has one; otherwise it creates a dialog from all selected users. Example:
     * [me, 7] with an existing dialog with user 7 opens that dialog, while [me, 7, 8] always
     * creates a new one. The cast works because toMutableList yields an ArrayList.
     */
    private fun getSelectedEricUsersFromIDs(selectedUsers: List<Int>) {
        val allSelectedUsers = EricUsersHolder.getUsersByIds(
            selectedUsers
        ).toMutableList() as ArrayList<EricUser>
        if (isPrivateEricDialogExit(allSelectedUsers)) {
            allSelectedUsers.remove(EricChatHelper.currentUser)
            // Index 0 is the other user, because isPrivateEricDialogExit returned true only when
            // exactly one user remained after this same removal.
            val selectedEricUser = allSelectedUsers[0]
            // If the holder yields no dialog here, nothing opens.
            EricDialogHolder.getPrivateDialogWithUser(selectedEricUser)?.let { ericDialog ->
                ChatDetailActivity.startForResult(
                    this,
                    REQUEST_DIALOG_ID_FOR_UPDATE,
                    ericDialog
                )
            }
        } else {
            // Only IllegalArgumentException becomes a toast; any other exception propagates to
            // onResume.
            try{
                createEricDialog(allSelectedUsers, chatNameFromAddChat)
            }catch (e:IllegalArgumentException){
                Toast.makeText(activity,
                    " Error Message:Users array can't be empty",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Creates the dialog on the server, stores it and redraws. For a type "2" dialog it then posts
     * two system messages in strict sequence, creation first and then the member names. Only after
     * the second message succeeds does it open ChatDetailActivity and send the push. A failure
     * anywhere in that chain only prints a stack trace, leaving the dialog created but unopened.
     * Other types open the detail screen at once.
     */
    private fun createEricDialog(ericUsers: List<EricUser>, chatName: String) {
        EricChatHelper.createEricDialogWithSelectedUsers(
            ericUsers, chatName,
            object : EricEntityCallback<EricDialog> {
                override fun onError(e: Exception?) {
                    Log.d(TAG, "Creating Dialog Error: ${e?.message}")
                }

                override fun onSuccess(EDialog: EricDialog?) {
                    activity?.runOnUiThread {
                        Log.d(TAG, "Creating Dialog Successful")
                        EricDialogHolder.addDialog(EDialog)
                        updateDialogs()
                        try {
                            // A null result throws at !! and is caught by the outer catch, so no
                            // screen opens.
                            if (EDialog!!.type.toString() == "2") {
                                EricChatHelper.createDialogSystemMessage(
                                    EDialog,
                                    CREATE_GROUP_CHAT_MESSAGE,
                                    object : EricEntityCallback<EricMessage> {
                                        override fun onError(e: Exception?) {
                                            e?.printStackTrace()
                                        }

                                        override fun onSuccess(mEricMessage: EricMessage?) {

                                            activity?.runOnUiThread {
                                                val ericUsers = getEricUsersFromEricDialog(EDialog)
                                                // usersNames must be set before
                                                // GROUP_ADD_MEMBER_MESSAGE is read, because the
                                                // message is built from the current names.
                                                usersNames =
                                                    getEricOccupantsNamesStringFromList(ericUsers)
                                                EricChatHelper.createDialogSystemMessage(
                                                    EDialog,
                                                    GROUP_ADD_MEMBER_MESSAGE,
                                                    object : EricEntityCallback<EricMessage> {
                                                        override fun onError(e: Exception?) {
                                                            e?.printStackTrace()
                                                        }

                                                        override fun onSuccess(mEricMessage: EricMessage?) {

                                                            activity?.runOnUiThread {
                                                                ChatDetailActivity.startForResult(
                                                                    this@ChatFragment,
                                                                    REQUEST_DIALOG_ID_FOR_UPDATE,
                                                                    EDialog,
                                                                    true
                                                                )
                                                                try {
                                                                    // Receivers come from getQbIdsFromEricDialog. The
                                                                    // catch absorbs failures such as an empty receiver
                                                                    // list, where receivers[0] throws.
                                                                    callPushNotification(
                                                                        getQbIdsFromEricDialog(
                                                                            EDialog
                                                                        )

                                                                    )
                                                                } catch (ex: Exception) {
                                                                    ex.printStackTrace()
                                                                }
                                                            }

                                                        }

                                                    })
                                            }
                                        }

                                    })//end to createMessage
                            } else {
                                ChatDetailActivity.startForResult(
                                    this@ChatFragment,
                                    REQUEST_DIALOG_ID_FOR_UPDATE,
                                    EDialog,
                                    true
                                )
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            })
    }


    /**
     * Sends the group-created push to the given ids minus the current user's id; a null
     * currentEricUser keeps every id. The subject and the message body are the same resource
     * string, which is empty when the fragment is detached. Receivers are comma-joined, e.g. [3,
     * 5] gives "3,5" and [3] gives "3"; an empty list throws IndexOutOfBoundsException at
     * receivers[0].
     */
    internal fun callPushNotification(qbIds: List<Int>) {

        val employeeProfile = MainActivity.currentEmployeeProfile
        val ericUser = MainActivity.currentEricUser
        val company = employeeProfile.user_dept_name1
        val subject = activity?.resources?.getString(R.string.group_created_push) ?: ""
        var receivers: MutableList<Int> = qbIds.filter {
            if (ericUser != null) {
                it != ericUser.id
            } else {
                true
            }
        }.toMutableList()

        val receiversString = if (receivers.size > 1)
            receivers.joinToString(",") else receivers[0].toString()

        // Every query value is URL-encoded as UTF-8 except Receiver, which holds only the joined
        // ids.
        val request = urlRequestBuilderForPost(
            "$YAMANIAPI/api/Notification?" +
                "Type=QBID&NotifyType=Talk" +
                "&Comp=${URLEncoder.encode("$company", "UTF-8")}" +
                "&Subject=${URLEncoder.encode(subject, "UTF-8")}" +
                "&Msg=${URLEncoder.encode(subject, "UTF-8")}&Receiver=${receiversString}"
        )
        // Runs on OkHttp's background thread. Failures are only printed, and the response body is
        // only logged; nothing is retried or shown.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData = getResponseBodyString(response)
                Log.d(TAG, "response for push notification $responseData")
            }
        })
    }

    /**
     * Variant for a message text that differs from the subject, as used by leaveGroupChat.
     * Example: ids [3, 5, 8] with sender 5 give Receiver "3,8".
     */
    internal fun callPushNotification(
        message: String,
        qbIds: List<Int>,
        subject: String
    ) {

        val employeeProfile = MainActivity.currentEmployeeProfile
        val company = employeeProfile.user_dept_name1
        // The sender is matched by original_id when that string is non-empty (parsed with toInt,
        // which throws on non-numeric text); otherwise by id. A null currentEricUser or
        // original_id is matched by id.
        var receivers: MutableList<Int> = qbIds.filter {
            if ((MainActivity.currentEricUser?.original_id?.length ?: 0) > 0) {
                it != MainActivity.currentEricUser?.original_id?.toInt()
            } else {
                it != MainActivity.currentEricUser?.id
            }
        }.toMutableList()
        val receiversString = if (receivers.size > 1)
            receivers.joinToString(",") else receivers[0].toString()

        val request = urlRequestBuilderForPost(
            "$YAMANIAPI/api/Notification?Type=QBID&NotifyType=Talk" +
                "&Comp=${URLEncoder.encode("$company", "UTF-8")}" +
                "&Subject=${URLEncoder.encode(subject, "UTF-8")}" +
                "&Msg=${URLEncoder.encode(message, "UTF-8")}&Receiver=${receiversString}"
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData = getResponseBodyString(response)
                Log.d(TAG, "response for push notification $responseData")
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    /**
     * initUi needs the inflated view, because it looks up every widget through requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
    }

    /**
     * The progress spinner also blocks touches on the whole window. Both the success and error
     * paths call endRotationProgress to restore input.
     */
    fun deleteSelectedEricDialog(dialog: EricDialog) {
        // Touches are blocked before the request starts, so no other action can begin on this
        // window while the delete runs.
        startRotationProgress()
        EricChatHelper.deleteEricDialog(dialog, object : EricEntityCallback<Void> {
            override fun onError(e: Exception?) {
                activity?.runOnUiThread {
                    Toast.makeText(activity, "Error occurred", Toast.LENGTH_SHORT)
                        .show()
                    endRotationProgress()
                    e?.printStackTrace()
                }

            }

            override fun onSuccess(aVoid: Void?) {
                activity?.runOnUiThread {
                    EricDialogHolder.deleteDialog(dialog)
                    updateDialogs()
                    endRotationProgress()
                    // After local removal, a type "2" dialog with more than one occupant also gets
                    // a member update and a leave message through leaveGroupChat.
                    if (dialog.type.toString() == "2" && dialog.occupant.size > 1) {
                        leaveGroupChat(dialog)
                    }

                }

            }

        })
    }

    /**
     * Rewrites the dialog's members to everyone except the current user, then posts a leave system
     * message and pushes it to the remaining ids. The message is built first, so currentEricUser!!
     * throws before anything is sent if there is no current user. Example: occupants [2, 5, 9]
     * with current user 5 send "2,9".
     */
    internal fun leaveGroupChat(dialog: EricDialog) {
        val occupant = dialog.occupant
        val ids = occupant.map { it.user_id }.toMutableList()
        val message =
            "#@#upupdowndownleftleftrightrightabab ${MainActivity.currentEricUser!!.name} 退出群組"

        try {
            // On a MutableList<Int> this removes by value, not by index; an absent id leaves the
            // list unchanged.
            ids.remove(MainActivity.currentEricUser!!.id)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // If no one is left, ids[0] throws and nothing is sent. The occupant.size > 1 check in
        // deleteSelectedEricDialog leaves at least one other id whenever the current user is an
        // occupant.
        val idsString = if (ids.size > 1) ids.joinToString(",") else ids[0].toString()

        EricChatHelper.updateEricDialogMembers(dialog, idsString,
            object : EricEntityCallback<EricDialog> {
                override fun onError(e: Exception?) {
                    e?.printStackTrace()
                }

                // The leave message goes to the dialog returned by the server; a null result skips
                // both the message and the push.
                override fun onSuccess(mEricDialog: EricDialog?) {
                    activity?.runOnUiThread {
                        Log.d(TAG, "Leaving Dialog Successful: ${mEricDialog?.id}")

                        mEricDialog?.let { eDialog ->
                            EricChatHelper.createDialogSystemMessage(eDialog,
                                message,
                                object : EricEntityCallback<EricMessage> {
                                    override fun onError(e: Exception?) {
                                        e?.printStackTrace()
                                    }

                                    override fun onSuccess(mEricMessage: EricMessage?) {
                                        activity?.runOnUiThread {
                                            try {
                                                // IndexOutOfBoundsException arises here when no
                                                // receiver remains after the sender is removed.
                                                callPushNotification(message,
                                                    getQbIdsFromEricDialog(eDialog),
                                                    resources.getString(R.string.group_changed_push))
                                            } catch (e: IndexOutOfBoundsException) {
                                                e.printStackTrace()
                                            }
                                        }

                                    }
                                })
                        }
                    }
                }
            })
    }

    /**
     * Redraws from the holder without a network fetch.
     */
    fun forceUploadDialogs() {
        updateDialogs()
    }

    /**
     * Works on a copy, so the caller's list still holds the current user. It returns true only
     * when exactly one other user is selected and the holder already has a private dialog with
     * that user.
     */
    private fun isPrivateEricDialogExit(allSelectedUsers: ArrayList<EricUser>): Boolean {
        val clonedAllSelectedUsers = ArrayList<EricUser>()
        clonedAllSelectedUsers.addAll(allSelectedUsers)
        clonedAllSelectedUsers.remove(EricChatHelper.currentUser)
        return if (clonedAllSelectedUsers.size == 1) {
            EricDialogHolder.hasPrivateDialogWithUser(clonedAllSelectedUsers[0])
        } else {
            false
        }
    }

    /**
     * Fetches one dialog by id and merges it into the holder before redrawing; errors are only
     * printed.
     */
    private fun loadUpdatedEricDialog(dialogId: Int) {
        EricChatHelper.getEricDialogById(dialogId, object : EricEntityCallback<EricDialog> {
            override fun onError(e: Exception?) {
                e?.printStackTrace()
            }

            override fun onSuccess(ericDialog: EricDialog?) {
                activity?.runOnUiThread {
                    EricDialogHolder.addDialog(ericDialog)
                    Log.d(TAG, "call updateDialogsAdapter from loadUpdatedDialog")
                    updateDialogs()
                }
            }

        })
    }

    /**
     * Created in onCreate and attached in initUi; sortBy and the search filter both clear and
     * refill it.
     */
    private lateinit var dialogListAdapter: GroupAdapter<ViewHolder>
    private fun initUi() {
        val chatDialogHistory = requireView().findViewById<RecyclerView>(R.id.chat_room_history)
        chatDialogHistory.adapter = dialogListAdapter


        requireView().findViewById<Button>(R.id.cancel)
            .setOnClickListener {
                requireView().findViewById<EditText>(R.id.search_et).setText("")
            }
        val search_et = requireView().findViewById<EditText>(R.id.search_et)
        // Filters the current room type by a case-insensitive name match, e.g. "pro" matches
        // "Project A" and "PROD". Text changes while the field lacks focus are ignored. An empty
        // query restores the sorted list through updateDialogs.
        search_et.onQueryChanged { query ->

            if (!search_et.isFocused) {
                return@onQueryChanged
            }
            // name!! throws on a dialog that has no name.
            val filterFromAll = EricDialogHolder.getDialogList(charRoomType)
                .filter { it.name!!.toLowerCase().contains(query.toLowerCase()) }

            if (query.isEmpty()) {
                updateDialogs()
            } else {
                dialogListAdapter.clear()
                filterFromAll.forEach {
                    dialogListAdapter.add(
                        EricDialogHistoryItem(
                            it,
                            context!!,
                            null,
                            this
                        )
                    )
                }
            }
        }
    }

    /**
     * Clears the search text on every result. On RESULT_OK for this request code, it re-runs the
     * socket setup so that listeners removed by onStop while the detail screen was in front are
     * registered again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult with ResultCode: $resultCode RequestCode: $requestCode")
        requireView().findViewById<EditText>(R.id.search_et).setText("")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_DIALOG_ID_FOR_UPDATE -> {
                    Log.d(TAG, "back from chat detail activity")
                    setUpSocket()
                }
            }
        }
    }


    /**
     * Hops to the UI thread, so it can be called from network callbacks. The unread list only
     * drives the badge: badge 3 on MainActivity is added when any dialog of this room type has
     * unread messages and removed otherwise. Ordering is delegated to sortBy with the stored
     * title.
     */
    internal fun updateDialogs() {
        activity?.runOnUiThread {
            val privateDialogList = EricDialogHolder.getDialogList(charRoomType)

            val updatedPrivateDialogList = ArrayList<EricDialog>()
            for (ericDialog: EricDialog in privateDialogList) {
                if (ericDialog.unread_messages_count != 0) {
                    updatedPrivateDialogList.add(ericDialog)
                }
            }

            if (currentSortType.isEmpty()) {
                sortBy(CeoAnonymousSort.LastTime.getTitle(resources))
            } else {
                sortBy(currentSortType)
            }

            (activity as? MainActivity)?.let {
                if (updatedPrivateDialogList.isEmpty()) {
                    it.removeBadge(3)
                } else {
                    it.addBadge(3)
                }
            }
        }
    }

    /**
     * Must be paired with endRotationProgress, or the window stays untouchable; activity!! throws
     * when the fragment is detached.
     */
    private fun startRotationProgress() {
        requireView()
            .findViewById<RotateLoading>(R.id.chat_dialogrotateloading)
            .start()
        activity!!.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    internal fun endRotationProgress() {
        requireView()
            .findViewById<RotateLoading>(R.id.chat_dialogrotateloading).stop()
        activity!!.window.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    /**
     * Fetches every dialog with the chat token, and the result replaces the holder wholesale. A
     * body that is not a JSON array of dialogs throws during parsing and is printed, leaving the
     * holder as it was. A call cancelled by onStop ends in onFailure.
     */
    private fun getEricDialogs() {
        val request = urlRequestBuilderForEricApi("$API_BASE_URL/dialogs", MainActivity.ericToken)
        val call = client.newCall(request)
        dialogsCall = call
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val ericDialogList =
                        gson.fromJson(responseData, Array<EricDialog>::class.java).toList()

                    handleEricDialogs(ericDialogList, true)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
    }


    /**
     * With clearDialogHolder set to true, dialogs missing from the response also disappear
     * locally; false only merges. The holder is changed on the calling thread, and only the redraw
     * moves to the UI thread.
     */
    private fun handleEricDialogs(ericDialogs: List<EricDialog>, clearDialogHolder: Boolean) {
        if (clearDialogHolder) {
            EricDialogHolder.clear()
        }
        EricDialogHolder.addDialogs(ericDialogs)
        updateDialogs()
    }

    companion object {
        /**
         * Request code passed to ChatDetailActivity.startForResult and matched in
         * onActivityResult.
         */
        const val REQUEST_DIALOG_ID_FOR_UPDATE = 165
    }

    /**
     * Rebuilds the adapter in two blocks: dialogs with unread messages first, then read ones, each
     * ordered by last_message_date_sent with the newest first. The stored title does not affect
     * this ordering. Example: unread A(10), read B(30) and unread C(20) give C, A, B.
     */
    fun sortBy(title: String) {
        currentSortType = title

        dialogListAdapter.clear()

        val privateDialogList = EricDialogHolder.getDialogList(charRoomType)
        val readNotificationList = mutableListOf<EricDialogHistoryItem>()
        val readNotificationListAfter = ArrayList<EricDialogHistoryItem>()

        privateDialogList.forEach {
            // Any non-zero count, including a negative one, places the dialog in the unread block.
            if (it.unread_messages_count == 0)  // read the message
                readNotificationListAfter.add(
                    EricDialogHistoryItem(
                        it,
                        context!!,
                        null,
                        this
                    )
                )
            else readNotificationList.add(
                EricDialogHistoryItem(
                    it,
                    context!!,
                    null,
                    this
                )
            )
        }

        // The size check only skips sorting lists of zero or one item, which are already in order.
        if (readNotificationList.size > 1) {
            readNotificationList.sortByDescending { it.dialog.last_message_date_sent }
        }
        dialogListAdapter.addAll(readNotificationList)

        if (readNotificationListAfter.size > 1) {
            readNotificationListAfter.sortByDescending { it.dialog.last_message_date_sent }
        }
        dialogListAdapter.addAll(readNotificationListAfter)
    }
}
