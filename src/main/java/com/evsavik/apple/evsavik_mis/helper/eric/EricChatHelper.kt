/*
 * Wraps a chat server's REST endpoints, rooted at API_BASE_URL, as asynchronous calls for users,
 * dialogs and messages. Each call builds an OkHttp Request, in most cases with one of the
 * urlRequestBuilderForEricApi helpers and MainActivity.ericToken, and enqueues it on the shared
 * ericHttpClient. The result comes back through an EricEntityCallback. The response text comes
 * from getResponseBodyString and is parsed with Gson into EricUser, EricDialog, EricMessage or a
 * list of them, and network failures reach onError. The object keeps no state of its own beyond
 * the client, and it reads the token and current user from MainActivity, so those must be set
 * before any call here.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.evsavik.apple.evsavik_mis.api.API_BASE_URL
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApi
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiDelete
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPost
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPostCreateNewUser
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPostFile
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPostMessage
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPostReplyMessage
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPostUpdateDialogForAvatar
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPostUpdateDialogForMembers
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPostUpdateDialogForName
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPut
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPutUpdateUser
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiTransferPost
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.net.URLEncoder

/**
 * Dialog type code for a one-to-one chat. createEricDialogWithSelectedUsers sends this same value,
 * written as the literal 3, when isPrivateChat finds exactly one user.
 */
const val ERIC_PRIVATE_CHAT_TYPE = 3
/**
 * Dialog type code for a group chat. It matches the literal 2 sent by
 * createEricDialogWithSelectedUsers for any other user count and by
 * createEricDialogWithCreateProject on every call.
 */
const val ERIC_GROUP_CHAT_TYPE = 2

/**
 * Singleton, so every caller shares one client field and one TAG; each method only enqueues a
 * request and returns before the server answers.
 */
object EricChatHelper {
    /**
     * Evaluates to the simple class name and serves as the log tag for the debug lines in
     * postFileToEricServer.
     */
    internal val TAG = EricChatHelper::class.java.simpleName

    /** ### ericHttp Client
     */
    private val client: OkHttpClient = ServerApi.ericHttpClient

    /** ### getEricUserCurrent
     */
    val currentUser: EricUser
        get(){
            // Throws instead of returning null, so this property must only be read once
            // MainActivity.currentEricUser has been assigned; otherwise the caller gets a
            // NullPointerException with no message.
            return MainActivity.currentEricUser ?: throw NullPointerException()
        }

    /**
     * Sends the whole user object to "/users/{id}" through the PUT builder; for example, a user
     * with id 42 goes to API_BASE_URL + "/users/42". The server's reply is parsed back into a
     * fresh EricUser, which is what onSuccess receives, not the object passed in.
     */
    fun updateEricUser(user: EricUser, callback: EricEntityCallback<EricUser>) {
        val request = urlRequestBuilderForEricApiPutUpdateUser(
            API_BASE_URL + "/users/" + "${user.id}",
            MainActivity.ericToken,
            user
        )
        // enqueue returns at once, and OkHttp runs onFailure or onResponse on one of its
        // dispatcher threads, so a callback that touches views must switch to the main thread
        // itself.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Only transport-level failures such as no connection or a timeout arrive here; an
                // HTTP reply with any status code goes to onResponse instead.
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                // A default Gson instance is created for each response; it maps JSON fields to the
                // model's field names with no custom adapters.
                val gson = GsonBuilder().create()
                try {
                    // Any Gson exception, for example from a body that is not a JSON object, is
                    // caught below and passed to onError, so the caller hears exactly once per
                    // call.
                    val responseEricUser = gson.fromJson(responseBody, EricUser::class.java)
                    callback.onSuccess(responseEricUser)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }

    /**
     * Fetches every dialog visible to the token holder with a GET on "/dialogs" and parses the
     * reply as a JSON array.
     */
    fun loadEricDialogs(callback: EricEntityCallback<List<EricDialog>>){
        val request = urlRequestBuilderForEricApi(
            API_BASE_URL + "/dialogs",
            MainActivity.ericToken
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    // The TypeToken is needed because List<EricDialog> loses its element type at
                    // runtime; without it Gson would fill the list with generic maps instead of
                    // EricDialog objects, and reading an element as EricDialog would fail later.
                    val responseEricDialogs = gson.fromJson<List<EricDialog>>(
                        responseBody,
                        object : TypeToken<List<EricDialog>>() {}.type
                    )
                    callback.onSuccess(responseEricDialogs)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }

    /**
     * Creates a dialog whose type depends on how many users are passed, then returns the server's
     * new EricDialog through the callback.
     */
    fun createEricDialogWithSelectedUsers(
        users: List<EricUser>,
        chatName: String,
        callback: EricEntityCallback<EricDialog>
    ) {
        // All three create methods post to this same "/dialogs" URL and differ only in the type
        // code they send.
        val chatUrl = API_BASE_URL + "/dialogs"
        // 3 for a one-to-one chat, 2 for a group
        val type = if (isPrivateChat(users)) 3 else 2
        // Ids are joined with commas and no spaces; users with ids 5 and 9 give "5,9", and an
        // empty list gives an empty string.
        val userIDs = users.map { it.id.toString() }.joinToString(",")
        // The POST builder receives the dialog name, the numeric type and the id string as
        // separate values.
        val request = urlRequestBuilderForEricApiPost(chatUrl, MainActivity.ericToken, chatName, type, userIDs)
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialog = gson.fromJson(responseBody, EricDialog::class.java)
                    callback.onSuccess(responseEricDialog)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }
    /**
     * Same request as createEricDialogWithSelectedUsers, but the user count does not affect the
     * type code.
     */
    fun createEricDialogWithCEO(
        users: List<EricUser>,
        chatName: String,
        callback: EricEntityCallback<EricDialog>
    ) {
        val chatUrl = API_BASE_URL + "/dialogs"
        // Fixed for every call, so even a single user does not switch the code to the private
        // value used elsewhere.
        val type = 1
        val userIDs = users.map { it.id.toString() }.joinToString(",")
        val request = urlRequestBuilderForEricApiPost(chatUrl, MainActivity.ericToken, chatName, type, userIDs)
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialog = gson.fromJson(responseBody, EricDialog::class.java)
                    callback.onSuccess(responseEricDialog)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }
    /**
     * Same request shape again, with the group code fixed even when only one user is passed.
     */
    fun createEricDialogWithCreateProject(
        users: List<EricUser>,
        chatName: String,
        callback: EricEntityCallback<EricDialog>
    ) {
        val chatUrl = API_BASE_URL + "/dialogs"
        val type = 2
        val userIDs = users.map { it.id.toString() }.joinToString(",")
        val request = urlRequestBuilderForEricApiPost(chatUrl, MainActivity.ericToken, chatName, type, userIDs)
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialog = gson.fromJson(responseBody, EricDialog::class.java)
                    callback.onSuccess(responseEricDialog)
                } catch (e: Exception) {
                    // A response that cannot be parsed reaches the caller through onError.
                    callback.onError(e)
                }
            }
        })
    }
    /**
     * Takes the id as a String and appends it to the path unchanged, with no URL encoding; "7"
     * gives "/dialogs/7". An Int overload with the same name follows, and Kotlin picks between the
     * two by the argument type.
     */
    fun getEricDialogById(id: String, callback: EricEntityCallback<EricDialog>) {
        val request = urlRequestBuilderForEricApi(
             API_BASE_URL + "/dialogs/" + id,
            MainActivity.ericToken
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialog = gson.fromJson(responseBody, EricDialog::class.java)
                    callback.onSuccess(responseEricDialog)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }

    /**
     * Uploads a file into a dialog and expects the server to answer with the EricMessage created
     * for it; a dialog with id 7 posts to "/dialogs/7/files".
     */
    fun postFileToEricServer(ericDialog: EricDialog, file: File, callback: EricEntityCallback<EricMessage>) {
        val url = "$API_BASE_URL/dialogs/${ericDialog.id}/files"
        Log.d(TAG, "post file url : $url")
        Log.d(TAG, "File name: ${file.path}")
        Log.d(TAG, "File name: ${file.name}")

        // The file builder returns a nullable Request, so this method checks the result before
        // enqueueing.
        val request = urlRequestBuilderForEricApiPostFile(url, MainActivity.ericToken, file)
        // When no request could be built, nothing is sent, and the caller still gets an onError
        // with a plain Exception that carries no message.
        if (request != null) {
            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseBody = getResponseBodyString(response)
                    val gson = GsonBuilder().create()
                    try {
                        val responseEricMessage = gson.fromJson(responseBody, EricMessage::class.java)
                        callback.onSuccess(responseEricMessage)
                    } catch (e: Exception) {
                        callback.onError(e)
                    }
                }
            })
        } else {
            callback.onError(Exception())
        }
    }

    /** ### deleteDialog
     *  for 刪除群組
     */
    fun deleteEricDialog(ericDialog: EricDialog, callback: EricEntityCallback<Void>) {
        // Sends a DELETE to "/dialogs/{id}" for the given dialog.
        val request = urlRequestBuilderForEricApiDelete(
            API_BASE_URL + "/dialogs" + "/${ericDialog.id}",
            MainActivity.ericToken
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is not read here, so closing the response releases its connection back
                // to the client's pool.
                response.close()
                // onSuccess(null) follows every response that reaches this handler, whatever its
                // status code, so the caller cannot tell from the callback whether the server
                // accepted the delete.
                callback.onSuccess(null)
            }
        })
    }

    /**
     * Avatar, name and member changes all post to the same "/dialogs/{id}/update" URL; the
     * builders differ only in what they put in the body, here the image file.
     */
    fun updateEricDialogPhoto(dialog: EricDialog, file: File, callback: EricEntityCallback<EricDialog>) {
        val request = urlRequestBuilderForEricApiPostUpdateDialogForAvatar(
            API_BASE_URL + "/dialogs" + "/${dialog.id}/update",
            MainActivity.ericToken,
            file
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialog = gson.fromJson(responseBody, EricDialog::class.java)
                    callback.onSuccess(responseEricDialog)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }

    /**
     * Posts only the new name to the shared update URL and returns the updated EricDialog from the
     * server's reply.
     */
    fun updateEricDialogName(dialog: EricDialog, name: String, callback: EricEntityCallback<EricDialog>) {
        val request = urlRequestBuilderForEricApiPostUpdateDialogForName(
            API_BASE_URL + "/dialogs" + "/${dialog.id}/update",
            MainActivity.ericToken,
            name
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialog = gson.fromJson(responseBody, EricDialog::class.java)
                    callback.onSuccess(responseEricDialog)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }

    /**
     * Members are passed as a ready-made String and forwarded unchanged to the builder, so the
     * caller must already format it the way the server expects.
     */
    fun updateEricDialogMembers(dialog: EricDialog, members: String, callback: EricEntityCallback<EricDialog>) {
        val request = urlRequestBuilderForEricApiPostUpdateDialogForMembers(
            API_BASE_URL + "/dialogs" + "/${dialog.id}/update",
            MainActivity.ericToken,
            members
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialog = gson.fromJson(responseBody, EricDialog::class.java)
                    callback.onSuccess(responseEricDialog)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }

    /**
     * A GET on "/dialogs/{id}/messages" parsed as a JSON array of EricMessage, with a TypeToken
     * for the same erasure reason as loadEricDialogs; the list keeps the order the server sends.
     */
    fun loadEricMessageHistory(dialog: EricDialog, callback: EricEntityCallback<List<EricMessage>>) {
        val request = urlRequestBuilderForEricApi(
            API_BASE_URL + "/dialogs" + "/${dialog.id}/messages",
            MainActivity.ericToken
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricMessages = gson.fromJson<List<EricMessage>>(
                        responseBody,
                        object : TypeToken<List<EricMessage>>() {}.type
                    )
                    callback.onSuccess(responseEricMessages)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }

    /**
     * Int overload of the lookup above: dialogId 7 gives "/dialogs/7", the same URL the String
     * form builds for "7".
     */
    fun getEricDialogById(dialogId: Int, callback: EricEntityCallback<EricDialog>) {
        val request = urlRequestBuilderForEricApi(
            API_BASE_URL + "/dialogs" + "/${dialogId}",
            MainActivity.ericToken
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialog = gson.fromJson(responseBody, EricDialog::class.java)
                    callback.onSuccess(responseEricDialog)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
    /**
     * Sends the same GET "/dialogs" request as loadEricDialogs and parses the reply into the same
     * List<EricDialog>.
     */
    fun getEricDialog(callback: EricEntityCallback<List<EricDialog>>){
        val request = urlRequestBuilderForEricApi(
            API_BASE_URL + "/dialogs",
            MainActivity.ericToken
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricDialogs = gson.fromJson<List<EricDialog>>(
                        responseBody,
                        object : TypeToken<List<EricDialog>>() {}.type
                    )
                    callback.onSuccess(responseEricDialogs)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
    /**
     * Posts a message body and a caller-chosen type code to "/dialogs/{id}/messages" and returns
     * the EricMessage the server created.
     */
    fun createEricMessage(ericDialog: EricDialog, messageBody: String, type: Int, callback: EricEntityCallback<EricMessage>) {
        val request = urlRequestBuilderForEricApiPostMessage(
            API_BASE_URL + "/dialogs" + "/${ericDialog.id}/messages",
            MainActivity.ericToken,
            messageBody,
            type
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricMessage = gson.fromJson(responseBody, EricMessage::class.java)
                    callback.onSuccess(responseEricMessage)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }
    /**
     * Same URL as createEricMessage; the reply builder also sends parentId, the id of the message
     * being answered.
     */
    fun createEricReplyMessage(ericDialog: EricDialog, messageBody: String, parentId: Int, type: Int, callback: EricEntityCallback<EricMessage>) {
        val request = urlRequestBuilderForEricApiPostReplyMessage(
            API_BASE_URL + "/dialogs" + "/${ericDialog.id}/messages",
            MainActivity.ericToken,
            messageBody,
            parentId,
            type
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricMessage = gson.fromJson(responseBody, EricMessage::class.java)
                    callback.onSuccess(responseEricMessage)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        })
    }

    fun createDialogSystemMessage(
        ericDialog: EricDialog,
        messageBody: String,
        callback: EricEntityCallback<EricMessage>
    ) {
        // Uses the same builder and URL as createEricMessage; only the type argument differs, and
        // it is fixed in the call instead of passed in.
        val request = urlRequestBuilderForEricApiPostMessage(
            API_BASE_URL + "/dialogs" + "/${ericDialog.id}/messages",
            MainActivity.ericToken,
            messageBody,
            /*系統訊息給1*/ 1
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricMessage = gson.fromJson(responseBody, EricMessage::class.java)
                    callback.onSuccess(responseEricMessage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Posts the user object to "/users" to register it and returns the server's copy of the new
     * user.
     */
    fun createEricUser(user: EricUser, callback: EricEntityCallback<EricUser>){
        val request = urlRequestBuilderForEricApiPostCreateNewUser(
            API_BASE_URL + "/users",
            MainActivity.ericToken,
            user
        )
        // Uses ServerApi.ericHttpClient directly instead of the client field that was initialized
        // from it when the object was created.
        ServerApi.ericHttpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricUser = gson.fromJson(responseBody, EricUser::class.java)
                    callback.onSuccess(responseEricUser)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Looks up one user by email address through a query parameter on "/users/by_email".
     */
    fun getEricUserByEmail(email: String, callback: EricEntityCallback<EricUser>){
        val realUrl = "${API_BASE_URL}/users/by_email?email=${URLEncoder.encode(email, "UTF-8")}"
        // Built with a plain Request.Builder, so the request carries only this URL, and the method
        // defaults to GET; no ericToken is passed to a builder here as in the other methods.
        val request = Request.Builder().url(realUrl).build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricUser = gson.fromJson(responseBody, EricUser::class.java)
                    callback.onSuccess(responseEricUser)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
    /**
     * Sends a PUT with no parsed reply to mark a message as read; dialog 12 and message 305 give
     * "/dialogs/12/messages/305/read".
     */
    fun readLastEricMessageId(dialogId: Int, messageId: Int, callback: EricEntityCallback<Void>) {
        val request = urlRequestBuilderForEricApiPut(
            API_BASE_URL + "/dialogs" + "/$dialogId/messages/$messageId/read",
            MainActivity.ericToken
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // As in deleteEricDialog, the unread response is closed, and then onSuccess(null)
                // follows whatever the status code was.
                response.close()
                callback.onSuccess(null)
            }
        })
    }
    /**
     * A PUT on ".../messages/{messageId}/revoke" for the given dialog, whose reply is parsed into
     * the affected EricMessage.
     */
    fun retractEricMessageId(dialogId: Int, messageId: Int, callback: EricEntityCallback<EricMessage>) {
        val request = urlRequestBuilderForEricApiPut(
            API_BASE_URL + "/dialogs" + "/$dialogId/messages/$messageId/revoke",
            MainActivity.ericToken
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricMessage = gson.fromJson(responseBody, EricMessage::class.java)
                    callback.onSuccess(responseEricMessage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
    /**
     * Posts to ".../messages/{messageId}/forward" with target user ids and dialog ids as
     * caller-formatted strings, and parses the reply as a JSON array of EricMessage.
     */
    fun transferEricMessage(dialogId: Int, messageId: Int, userIds: String, dialogIds: String, callback: EricEntityCallback<List<EricMessage>>){
        val request = urlRequestBuilderForEricApiTransferPost(
            API_BASE_URL + "/dialogs" + "/$dialogId/messages/$messageId/forward",
            MainActivity.ericToken,
            userIds,
            dialogIds
        )
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = getResponseBodyString(response)
                val gson = GsonBuilder().create()
                try {
                    val responseEricMessages = gson.fromJson<List<EricMessage>>(
                        responseBody,
                        object : TypeToken<List<EricMessage>>() {}.type
                    )
                    callback.onSuccess(responseEricMessages)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

    }
    /**
     * True only for a list of exactly one user; an empty list and any list of two or more users
     * both give false, which createEricDialogWithSelectedUsers turns into the group code 2.
     */
    private fun isPrivateChat(users: List<EricUser>): Boolean {
        return users.size == 1
    }
}
