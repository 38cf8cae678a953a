/*
 * Turns dialog occupants into user objects, id lists and display strings, and builds the JSON auth
 * payload for a private user channel. Occupant ids are resolved through EricUsersHolder, so
 * occupants not loaded there drop out of every list derived from a dialog. Several functions read
 * the signed-in user and token from MainActivity, which must be set before they are called.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

import android.app.Activity
import android.text.TextUtils
import android.util.Log

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.enums.DialogType
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import org.json.JSONException
import org.json.JSONObject

private const val TAG = "QbDialogUtils::class"
private const val PRIVATE_CHAT_COUNT_USERS = 2

fun getAddedEricUsers(dialog: EricDialog, currentUsers: List<EricUser>): List<EricUser> {
    val previousUsers = getEricUsersFromEricDialog(dialog)
    return getAddedEricUsers(previousUsers, currentUsers)
}

private fun isPrivateChat(users: List<EricUser>): Boolean {
    // A user list counts as a private chat only when it holds exactly two users.
    return users.size == PRIVATE_CHAT_COUNT_USERS
}

private fun getAddedEricUsers(previousUsers: List<EricUser>,
                             currentUsers: List<EricUser>): List<EricUser> {
    // Users are compared by id, and each current user whose id is absent from previousUsers is
    // kept; any entry equal to EricChatHelper.currentUser is then dropped.
    val addedUsers = ArrayList<EricUser>()
    for (currentUser in currentUsers) {
        var isContain = false
        for (previousUser in previousUsers) {
            if (currentUser.id == previousUser.id) {
                isContain = true
                break
            }
        }
        if (!isContain) addedUsers.add(currentUser)
    }
    addedUsers.remove(EricChatHelper.currentUser)
    return addedUsers
}

fun getEricDialogName(activity: Activity,dialog: EricDialog): String {
    return if (dialog.type == DialogType.CEO.typeCode){
        activity.resources.getString(R.string.ceo_mailbox)
    }else dialog.name ?: ""
}

fun getEricUsersFromEricDialog(dialog: EricDialog): List<EricUser> {
    val users = ArrayList<EricUser>()
    for (occupant in dialog.occupant) {
        val user = EricUsersHolder.getUserById(occupant.user_id)
        if (user != null) users.add(user)
    }
    return users
}

fun getQbIdsFromEricDialog(dialog: EricDialog): List<Int> {
    val userIds: List<EricUser> = getEricUsersFromEricDialog(dialog)
    val idsOfUsers = ArrayList<Int>()
    val ids = userIds.map { it.id }
    val otherIds = ids.filter { item -> item != MainActivity.currentEricUser!!.id }
    Log.d("ERICIDS", otherIds.toString())

    idsOfUsers.addAll(ids)
    idsOfUsers.addAll(otherIds)
    // toSet keeps first-seen order, so for ids [3, 7, 3] with current user 3 the combined list [3,
    // 7, 3, 7] comes back as [3, 7].
    return idsOfUsers.toSet().toList()
}

fun getQbIdsFromEricDialogForTransfer(dialog: EricDialog): List<Int> {
    val userIds: List<EricUser> = getEricUsersFromEricDialog(dialog)
    // A non-empty original_id is parsed with toInt, which throws NumberFormatException on
    // non-numeric text; otherwise the user's own id is used.
    val ids = userIds.map { item ->
        if (item.original_id.isNotEmpty()) item.original_id.toInt()
        else item.id
    }

    return ids
}

fun getEricOccupantsIdsListFromString(occupantIds: String?): List<Int> {
    val ericUsersIds = ArrayList<Int>()
    if (occupantIds != null) {
        // For "1, 2,3," the split gives ["1", " 2", "3", ""], the trailing empty piece is dropped
        // and trimming yields [1, 2, 3]; an empty piece in the middle makes toInt throw, and null
        // input yields an empty list.
        val strings = occupantIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        ericUsersIds.addAll(strings.map { item -> item.trim().toInt() })
    }
    return ericUsersIds
}

fun getEricOccupantsIdsStringFromList(occupantIdsList: List<Int>): String {
    return TextUtils.join(",", occupantIdsList)
}

fun getEricOccupantsNamesStringFromList(ericUsers: List<EricUser>): String {
    val usersNameList = ArrayList<String?>()

    for (user: EricUser in ericUsers) {
        // Falls back to username when name is null or empty.
        if (TextUtils.isEmpty(user.name)) {
            usersNameList.add(user.username)
        } else {
            usersNameList.add(user.name)
        }
    }
    return TextUtils.join(", ", usersNameList)
}

@get:JvmName("authObjectNow") val authObject: JSONObject get() = getAuthObject()

@Throws(JSONException::class)
fun getAuthObject(): JSONObject{
    val headers = JSONObject()
    // The payload nests the channel "private-user.<current user id>" beside
    // auth.headers.Authorization, which carries the bearer token; the authObject property rebuilds
    // it on every read.
    headers.put("Authorization","Bearer ${MainActivity.ericToken}")

    val auth = JSONObject()
    auth.put("headers",headers)

    val response = JSONObject()
    response.put("channel","private-user.${MainActivity.currentEricUser!!.id}")
    response.put("auth",auth)

    return response
}
