/*
 * Stores per-user values in the app's default SharedPreferences, prefixing every key with
 * HttpApiGun.apiToken so that entries are scoped to the current token. Email, password and
 * language are plain strings. Chat, meeting and job histories are string sets of Gson JSON. Each
 * history write reads the current set, copies it into a new HashSet, changes the copy and writes
 * it back with apply(). Two writes to the same key with no read in between can therefore overwrite
 * each other's change.
 */
package com.evsavik.apple.evsavik_mis.helper

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.GsonBuilder
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingList
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB

class UserDataManager(private val context: Context) {

    private val TAG = UserDataManager::class.java.simpleName

    fun saveUserEmail(key: String, value: String) {
        // The prefix is plain concatenation, so token "abc" and key "email" give the key
        // "abcemail"; if the token changes, earlier values are no longer found under the new
        // prefix.
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefes = PreferenceManager.getDefaultSharedPreferences(context).edit()
        sharedPrefes.putString(pemKey, value)
        sharedPrefes.apply()
    }

    //Read User Email
    fun readUserEmail(key: String) : String{
        val pemKey = HttpApiGun.apiToken + key
        // A missing key returns the default "", so callers get an empty string rather than null
        // for users who have nothing saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(pemKey , "")!!
    }

    //Save User Password
    fun saveUserPassword(key : String , value : String){
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefes = PreferenceManager.getDefaultSharedPreferences(context).edit()
        sharedPrefes.putString(pemKey , value)
        sharedPrefes.apply()
    }

    //Read User Password
    fun readUserPassword(key : String) : String{
        val pemKey = HttpApiGun.apiToken + key
        return PreferenceManager.getDefaultSharedPreferences(context).getString(pemKey , "")!!
    }


    //Save Language on User
    fun saveUserLanguage(key : String , value : String){
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        sharedPrefs.putString(pemKey , value)
        sharedPrefs.apply()
    }

    //Read Language on User
    fun readUserLanguage(key : String): String
    {
        val pemKey = HttpApiGun.apiToken + key
        return PreferenceManager.getDefaultSharedPreferences(context).getString(pemKey , "")!!
    }


    //Save chat history in User
    fun postChatHistoryUser(key : String , evsavikEmployeeWithQB : EvsavikEmployeeWithQB){
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Gson serializes the object's fields to a JSON string, and that string is the stored set
        // element, so two objects with equal fields collapse into one entry.
        val json = GsonBuilder().create().toJson(evsavikEmployeeWithQB)
        // The set from getStringSet is copied before it is changed, because Android requires that
        // the returned instance is not modified. A HashSet copy does not keep insertion order.
        val chatHistory = HashSet<String>(getChatHistoryUser(key))
        //Add chat in History
        chatHistory.add(json)
        //Store updated chat history
        sharedPrefs.putStringSet(pemKey , chatHistory).apply()
    }

    //Read chat from Shard Pref
    fun getChatHistoryUser(key : String) : MutableSet<String>{
        val pemKey = HttpApiGun.apiToken + key
        // An absent key yields an empty LinkedHashSet, so callers can iterate without a null
        // check; the returned set should be treated as read-only.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(pemKey , LinkedHashSet<String>())!!
    }

    //remove chat from shared pref
    fun removeChatHistory(key : String , evsavikEmployeeWithQB : EvsavikEmployeeWithQB){
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val json = GsonBuilder().create().toJson(evsavikEmployeeWithQB)
        val chatHistory = HashSet<String>(getChatHistoryUser(key))
        // Removal only succeeds when the new JSON is character-for-character equal to the stored
        // string, so any field that differs leaves the entry in place.
        chatHistory.remove(json)
        sharedPrefs.putStringSet( pemKey, chatHistory)
        sharedPrefs.apply()
    }

    //Remove Chat history list from shared pref
    fun removeAllChatHistory(key : String)
    {
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val chatHistory = HashSet<String>(getChatHistoryUser(key))
        // The key is rewritten with an empty set rather than removed, so later reads return an
        // empty set either way.
        chatHistory.clear()
        sharedPrefs.putStringSet( pemKey , chatHistory)
        sharedPrefs.apply()
    }

    //Save meeting history in User
    fun postMeetingHistoryUser(key : String , meetingList : MeetingList){
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // As with chats, duplicates are dropped because equal MeetingList objects serialize to the
        // same string.
        val json = GsonBuilder().create().toJson(meetingList)
        val meetingHistory = HashSet<String>(getHistoryMeeting(key))
        //Add Meeting in History
        meetingHistory.add(json)
        //Store updated meeting history
        sharedPrefs.putStringSet( pemKey, meetingHistory)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following read in the same process already sees the new set.
        sharedPrefs.apply()
    }

    //Read Meeting from shared Pref
    fun getHistoryMeeting( key: String) : MutableSet<String>{
        val pemKey = HttpApiGun.apiToken + key
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(pemKey, LinkedHashSet<String>())!!
    }

    //Remove meeting from shared pref
    fun removeMeetingHistory(key : String , meetingList : MeetingList){
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val json = GsonBuilder().create().toJson(meetingList)
        val meetingHistory = HashSet<String>(getChatHistoryUser(key))
        meetingHistory.remove(json)
        sharedPrefs.putStringSet(pemKey, meetingHistory)
        sharedPrefs.apply()
    }

    //Remove Meeting history list from shared pref
    fun removeAllMeetingHistory(key : String )
    {
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val meetingHistory = HashSet<String>(getHistoryMeeting(key))
        meetingHistory.clear()
        sharedPrefs.putStringSet(pemKey, meetingHistory)
        sharedPrefs.apply()
    }


    //Save Job history in User
    fun postJobHistory(key : String , jobList: JobList) {
        val pemKey = HttpApiGun.apiToken + key
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Job entries use the same JSON-string scheme as chats and meetings, so each saved element
        // can be rebuilt from its string with Gson.
        val convert = GsonBuilder().create().toJson(jobList)
        val jobHistory = HashSet<String>(getHistoryJob(key))
        //Add to Job history
        jobHistory.add(convert)
        //Store updated job history
        sharedPrefs.putStringSet(pemKey, jobHistory)
        sharedPrefs.apply()
    }

    //Read job history from shared pref
    fun getHistoryJob(key: String) : MutableSet<String> {
        val pemKey = HttpApiGun.apiToken + key
        // Reads use the same apiToken prefix as postJobHistory, so a read only finds entries
        // written while the same token was set.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(pemKey, LinkedHashSet<String>())!!
    }

    //Remove job from shared pref
    fun removeJobHistory( key: String , jobList: JobList){
        val pemKey = HttpApiGun.apiToken + key
        val sharedPres = PreferenceManager.getDefaultSharedPreferences(context).edit()
        //Convert Value to json
        val jsonHistory = GsonBuilder().create().toJson(jobList)
        val chatHistory = HashSet<String>(getChatHistoryUser(key))
        //Remove Value from history
        chatHistory.remove(jsonHistory)
        sharedPres.putStringSet(pemKey, chatHistory)
        sharedPres.apply()
    }

    //Remove Job history List from shared Pref
    fun removeAllJobHistory(key : String){
        val pemKey = HttpApiGun.apiToken + key
        val sharedPres = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Copying and then clearing gives the same result as writing a new empty set; the key
        // stays present with no elements.
        val jobHistory = HashSet<String>(getHistoryJob(key));
        //Clear Data from list
        jobHistory.clear()
        sharedPres.putStringSet(pemKey, jobHistory)
        sharedPres.apply()
    }
}
