/*
 * Runs the login screen: it picks the interface language, checks whether the installed build is
 * out of date, gets a push token and logs the user in through two back ends before opening
 * MainActivity. Each onResume restarts the chain: startLoginFlow loads a JSON config, then dev or
 * release compares version strings and may halt at an update dialog, then autoLogin or userLogin
 * starts the first login. EvsavikApiHelper answers through the delegate methods (receivedToken,
 * receivedEmployeeProfile, errorNoResponse, handleNoResponse), and those continue into the OkHttp
 * chain loginToEricApi, fetchEricUser, fetchEricAllUsers and goToMainSectionWithUserAndToken.
 * Progress is shared through fields such as token, accessToken, currentEmployee and
 * currentEricUser, each set by one step and read by a later one. The flag _userLogin and the
 * spinner's touch-blocking window flag stop a second login from starting while one is running.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.transition.TransitionManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.jaeger.library.StatusBarUtil
import com.superlht.htloading.view.HTLoading
import com.victor.loading.rotate.RotateLoading
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.Brook.Brook_DownLoad
import com.evsavik.apple.evsavik_mis.Brook._account_HRNO
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.Brook._firebaseToken
import com.evsavik.apple.evsavik_mis.Brook._modeHRNO
import com.evsavik.apple.evsavik_mis.Brook._versionUpdate
import com.evsavik.apple.evsavik_mis.api.API_BASE_URL
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.dialog.UpdateVersionFragment
import com.evsavik.apple.evsavik_mis.extension.ACCESS_TOKEN
import com.evsavik.apple.evsavik_mis.extension.ERIC_USER
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.hideKeyboard
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApi
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApiPostCreateNewUser
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForLoginPost
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.helper.EvsavikApiHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricAuth
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.downloadManager
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Acts as the EvsavikApiHelper delegate, so helper results arrive through the overridden callbacks
 * below rather than as return values.
 */
class LoginActivity : LoginBasicActivity(), EvsavikApiHelper.EvsavikRequesterResponse {

    /**
     * Set only by the success callback of _apiClass.getJSON, and read by dev and release and by
     * their download buttons, so neither may run before that callback.
     */
    lateinit var _appJSON : JSONObject
    private val TAG = LoginActivity::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    private val LOGIN_EMAIL = "email"
    private val LOGIN_PASSWORD = "password"
    private var token = ""
    /**
     * Keeps its placeholder text until loginToEricApi gets a valid answer; fetchEricAllUsers and
     * the MainActivity extras read whatever value is here at that time.
     */
    private var accessToken = "Can't login to db"
    private lateinit var currentEmployee: Employee
    private lateinit var currentEricUser: EricUser
    /**
     * Guard against repeated taps on the login button: userLogin clears it before sending a
     * request, and every delegate callback or the no-network branch sets it back to true.
     */
    private var _userLogin = true

    /**
     * The id returned when the APK download is queued; the completion receiver queries
     * DownloadManager with it to find the downloaded file.
     */
    var mDownLoadId: Long = 0
    /**
     * Polls download progress once a second; it is cancelled when the download-complete broadcast
     * arrives or the activity is destroyed.
     */
    private var progressTimer: Timer? = null

    /**
     * Must be set before userLogin reads it, because reading an unset lateinit throws; dev sets a
     * fixed value and fetchFirebaseToken sets the real one.
     */
    private lateinit var FIREBASE_TOKEN : String

    private lateinit var userDataManager: UserDataManager
    private lateinit var evsavikApiHelper: EvsavikApiHelper

    /**
     * Chooses the locale and filters out duplicate launcher starts before the layout is inflated;
     * the login chain itself starts later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A "Restart" extra relaunches this activity as the root of a new, cleared task, and
        // finish removes the current instance.
        if(intent != null && intent.getStringExtra("Restart") != null) {
            val intent = Intent(this, com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        this.userDataManager = UserDataManager(this)
        evsavikApiHelper = EvsavikApiHelper(this)

        // An empty stored value means no language has been chosen yet, so the device locale gives
        // the first choice and that choice is saved.
        val language = userDataManager.readUserLanguage("Language")
        if(language == "") {
            val lang = Locale.getDefault()
            val str = lang.language
            val userLanguage:String
            // Only Chinese is kept: a device language of "zh" gives "zh", while "fr" or "de" falls
            // back to "en".
            if(str == "zh")
                userLanguage = "zh"
            else
                userLanguage = "en"
            userDataManager.saveUserLanguage("Language", userLanguage)
            com.evsavik.apple.evsavik_mis.senses.BasicActivity.dLocale = Locale(userLanguage)
        } else {
            com.evsavik.apple.evsavik_mis.senses.BasicActivity.dLocale = Locale(language)
        }

        // When the app already has a task and the launcher sends MAIN again, this copy closes at
        // once so the existing task comes back to the front instead of a second login screen
        // opening.
        if (!isTaskRoot()
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.getAction() != null
            && intent.getAction() == Intent.ACTION_MAIN) {
            finish()
            return
        }

        setContentView(R.layout.activity_login)
        StatusBarUtil.setTransparent(this)
    }
    /**
     * Because initialize runs on every resume, coming back from the reset-password or sign-up
     * screen starts a new auto-login attempt.
     */
    override fun onResume() {
        super.onResume()
        initialize()
    }

    /**
     * Stops the progress timer so its task no longer updates the loading dialog after the activity
     * is gone.
     */
    override fun onDestroy() {
        progressTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Fills the form with the saved credentials and logs in; with nothing saved it only stops the
     * spinner and leaves the form for manual entry.
     */
    private fun autoLogin() {
        var email = userDataManager.readUserEmail(LOGIN_EMAIL)
        var password = userDataManager.readUserPassword(LOGIN_PASSWORD)

        val mode_tv = findViewById<TextView>(R.id.login_mode_tv)
        if(mode_tv.visibility != View.GONE) {
            if(!(email == ""))
                _modeHRNO = !email.contains("@")
        }

        // Both values must be present; a saved email with no saved password does not attempt a
        // login.
        if(!email.isNullOrEmpty() && !password.isNullOrEmpty()) {
            findViewById<EditText>(R.id.login_account_et).setText(email)
            findViewById<EditText>(R.id.login_password_et).setText(password)
            this.userLogin()
        } else {
            this.endRotationProgress()
        }
    }

    /**
     * Rebuilds labels and listeners before each attempt, then always starts in auto-login mode.
     */
    private fun initialize() {
        // Closes an update dialog left over from an earlier resume so that dialogs do not stack
        // up.
        if(tipsDialog != null) tipsDialog!!.dismiss()
        initializeUI()

        this.startLoginFlow(true)
    }
    /**
     * Shared start for automatic and manual logins: shows the spinner, loads the remote config,
     * then hands off to dev or release based on HttpApiGun.IS_FORMAL_API.
     */
    private fun startLoginFlow(isAutoLogin: Boolean) {
        this.startRotationProgress()
        // _apiClass keeps a reference to this activity, so it has to be set before the
        // reachability and config calls that follow.
        _apiClass._activity = this

        _apiClass.createReachability()
        // The first lambda receives the parsed config; the second runs when loading fails, and it
        // only stops the spinner, so the form stays usable.
        _apiClass.getJSON({
            _data ->
            println(_data)
            this._appJSON = _data
            if(!HttpApiGun.IS_FORMAL_API) { // Dev, 不是正式API
                dev(isAutoLogin)
            } else { // Release
                release(isAutoLogin)
            }
        },{
            this.endRotationProgress()
        })
    }
    /**
     * Development path: compares the installed versionName with the config's "Android_Dev_Version"
     * and either offers a download or logs in with a fixed push token.
     */
    private fun dev(isAutoLogin : Boolean) {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val version = packageInfo.versionName!!

        println(version)
        val oldAndroid_DEV_Version = this._appJSON.getString("Android_Dev_Version")
        println(oldAndroid_DEV_Version)
        // Parts are compared left to right: installed "1.6.5" against config "1.7.0" ties on 1,
        // then 6 < 7, so the update dialog opens; installed "2.0" against "1.9.9" stops at 2 > 1
        // with no update.
        val versionArray = version.split(".")
        val oldVersionArray = oldAndroid_DEV_Version.split(".")
        for(i in versionArray.indices) {
            // A part that is not a number, or an index past the end of the shorter config list,
            // counts as 0, so installed "1.6.1" against config "1.6" compares 1 with 0 and needs
            // no update.
            val newVersion : Int = (try {Integer.parseInt(versionArray[i]) } catch (e : Exception) { 0 } )
            val oldVersion : Int = (try {Integer.parseInt(oldVersionArray[i]) } catch (e : Exception) { 0 } )
            // The first part where the installed build is higher decides the result, and the later
            // parts are not looked at.
            if(newVersion > oldVersion) break
            if(oldVersion > newVersion ) {
                println("--- 更新 ---")
                this.endRotationProgress()
                tipsDialog = AlertDialog.Builder(this)
                    .setTitle(getResources()?.getString(R.string.tips))
                    .setMessage(getResources()?.getString(R.string.update_version))
                    .setPositiveButton(getResources()?.getString(R.string.download), { dialog, which ->
                        val newAndroid_UpdataURL = _appJSON.getString("Android_Dev_UpdataURL")
                        // The APK is named after the app label, for example "MyApp.apk", and the
                        // same name is used for the download and for the cache file deleted next.
                        val name = applicationInfo.loadLabel(packageManager).toString()+".apk"
                        _apiClass._HTLoading = HTLoading(this)
                        _apiClass._HTLoading.setDialogBackground(0)
                        _apiClass._HTLoading.setLoadingText("${getResources()?.getString(R.string.loading)}0%").show()

                        val load = Brook_DownLoad()
                        val target = File(externalCacheDir, name)
                        println(target.absolutePath)
                        // Deletes any earlier APK of the same name in the external cache before
                        // the new download is queued.
                        File(target.absolutePath).delete()
                        // The download id is needed later, when the completion receiver looks up
                        // the finished file.
                        mDownLoadId = load.downloadManager(this, newAndroid_UpdataURL, name)

                        progressTimer = Timer()
                        // The first tick comes one second after the start, then one every second;
                        // TimerTask.run is not on the main thread.
                        progressTimer!!.scheduleAtFixedRate(object : TimerTask() {
                            override fun run() {
                                val per = load.downloadPercent()
                                // The dialog is a view, so doAsync then uiThread moves the text
                                // update onto the main thread.
                                doAsync {
                                    uiThread {
                                        val percent = per.toString()
                                        val loading = "${getResources()?.getString(R.string.loading)}$percent%"
                                        _apiClass._HTLoading.setLoadingText(loading).show()
                                        // The dialog closes here only when the percentage text is
                                        // exactly "100"; the completion receiver also closes it.
                                        if(percent == "100") {
                                            _apiClass._HTLoading.dismiss()
                                        }
                                    }
                                }
                            }
                        }, 1000, 1000)

                        val filter = android.content.IntentFilter()
                        filter.addAction("android.intent.action.DOWNLOAD_COMPLETE")
                        // Registered only after the user picks download, so completion broadcasts
                        // are received only while an update is pending.
                        registerReceiver(myBroadcastReceiver, filter)
                    })
                    .show()
                // Returning here stops the login chain: no token is set and no login starts while
                // an update is required.
                return
            }
        }
        println("--- Dev 不用更新 ---")

        // In development no real push token is fetched; this fixed value only lets the empty-token
        // check in userLogin pass.
        FIREBASE_TOKEN = "1234567890"

        // _isConnect is the reachability result from createReachability; without a connection the
        // user gets a toast and the spinner stops.
        if(_apiClass._isConnect) {
            if(isAutoLogin == true)
                this.autoLogin()
            else
                this.userLogin()
        } else {
            Toast.makeText(this,"Please check the network",Toast.LENGTH_SHORT).show()
            this.endRotationProgress()
        }
    }
    /**
     * Release path: most devices check the store version, while devices of the one brand named
     * below compare against the config and download the APK directly.
     */
    private fun release(isAutoLogin : Boolean) {
        val brand = Build.BRAND
        // The brand is compared in lower case, so any mix of upper and lower case in Build.BRAND
        // gives the same result.
        val isHuaWei = (brand.toLowerCase() == "huawei")
        println(brand.toLowerCase())
        if(!isHuaWei) {
            // This method does not wait for the callback: execution goes on to fetchFirebaseToken,
            // so login proceeds whether or not the update dialog later opens.
            this.checkVersion { new ->
                if(new) {
                    println("--- 更新 ---")
                    this.tipsDialog = AlertDialog.Builder(this)
                        .setTitle(getResources()?.getString(R.string.tips))
                        .setMessage(getResources()?.getString(R.string.update_version))
                        .setPositiveButton("GooglePlay", { dialog, which ->
                            this.gotoGooglePlay()
                            dialog.dismiss()
                        })
                        .show()
                }
            }
        } else {
            // Same part-by-part comparison as in dev, but against the config's "Android_Version";
            // an older build shows the dialog and returns before any login.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val version = packageInfo.versionName!!

            println(version)
            val oldAndroid_Version = this._appJSON.getString("Android_Version")
            println(oldAndroid_Version)

            val versionArray = version.split(".")
            val oldVersionArray = oldAndroid_Version.split(".")
            for(i in versionArray.indices) {
                val newVersion : Int = (try {Integer.parseInt(versionArray[i]) } catch (e : Exception) { 0 } )
                val oldVersion : Int = (try {Integer.parseInt(oldVersionArray[i]) } catch (e : Exception) { 0 } )
                if(newVersion > oldVersion) break
                if(oldVersion > newVersion) {
                    println("--- 更新 ---")
                    this.endRotationProgress()

                    if(!isHuaWei) {
                        tipsDialog = AlertDialog.Builder(this)
                            .setTitle(getResources()?.getString(R.string.tips))
                            .setMessage(getResources()?.getString(R.string.update_version))
                            .setPositiveButton("GooglePlay", { dialog, which ->
                                this.gotoGooglePlay()
                                dialog.dismiss()
                            })
                            .show()
                    } else {
                        // Same download, progress and receiver sequence as in dev, but the URL
                        // comes from "Android_UpdataURL".
                        tipsDialog = AlertDialog.Builder(this)
                            .setTitle(getResources()?.getString(R.string.tips))
                            .setMessage(getResources()?.getString(R.string.update_version))
                            .setPositiveButton(getResources()?.getString(R.string.download), { dialog, which ->
                                val newAndroid_UpdataURL = _appJSON.getString("Android_UpdataURL")
                                val name = applicationInfo.loadLabel(packageManager).toString()+".apk"
                                _apiClass._HTLoading = HTLoading(this)
                                _apiClass._HTLoading.setDialogBackground(0)
                                _apiClass._HTLoading.setLoadingText("${getResources()?.getString(R.string.loading)}0%").show()

                                val load = Brook_DownLoad()
                                val target = File(externalCacheDir, name)
                                println(target.absolutePath)
                                File(target.absolutePath).delete()
                                mDownLoadId = load.downloadManager(this, newAndroid_UpdataURL, name)

                                progressTimer = Timer()
                                progressTimer!!.scheduleAtFixedRate(object : TimerTask() {
                                    override fun run() {
                                        val per = load.downloadPercent()
                                        doAsync {
                                            uiThread {
                                                val percent = per.toString()
                                                val loading = "${getResources()?.getString(R.string.loading)}$percent%"
                                                _apiClass._HTLoading.setLoadingText(loading).show()
                                                if(percent == "100") {
                                                    _apiClass._HTLoading.dismiss()
                                                }
                                            }
                                        }
                                    }
                                }, 1000, 1000)
                                val filter = android.content.IntentFilter()
                                filter.addAction("android.intent.action.DOWNLOAD_COMPLETE")
                                registerReceiver(myBroadcastReceiver, filter)
                            })
                            .show()
                    }
                    // Like the dev path, a required update ends the login chain here.
                    return
                }
            }
        }
        println("--- Release 不用更新 ---")
        // Reached when no blocking update was found; the push token is fetched and that callback
        // starts the login.
        this.fetchFirebaseToken(isAutoLogin)
    }
    /**
     * Calls the callback once per call: true when the store version is higher in the first part
     * that differs, false when the installed one is higher or all compared parts are equal.
     */
    fun checkVersion(_callback : (Boolean) -> Unit) {
        // The installed version compared here is this fixed string, not the package versionName
        // used in dev and release.
        val version = "1.6.5"
        println(version)

        val url = "https://play.google.com/store/apps/details?id=com.evsavik.apple.evsavik_mis&hl=zh_TW"

         _apiClass.Version(url) { _currentVersion ->

            val versionArray = version.split(".")
            val oldVersionArray = _currentVersion.split(".")

            // With installed "1.6.5" and store "1.6.7": parts 0 and 1 tie, part 2 has 7 > 5, so
            // the callback gets true and the loop breaks; with store "1.6.5" the last index is
            // reached and it gets false.
            for(i in versionArray.indices) {
                val newVersion : Int = (try {Integer.parseInt(versionArray[i]) } catch (e : Exception) { 0 } )
                val oldVersion : Int = (try {Integer.parseInt(oldVersionArray[i]) } catch (e : Exception) { 0 } )
                if(oldVersion > newVersion) {
                    // Sets the shared _versionUpdate flag before the callback so that other code
                    // can see an update is pending.
                    _versionUpdate = true
                    _callback(true)
                } else if(oldVersion != newVersion || i == versionArray.lastIndex) {
                    _callback(false)
                }
                if(oldVersion != newVersion) break
            }
        }
    }
    /**
     * Opens this app's store listing, trying a store app first, then a browser, then a toast when
     * neither can handle the link.
     */
    fun gotoGooglePlay() {
         val url = "market://details?id=com.evsavik.apple.evsavik_mis"
         val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
         intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
             Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
             Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
         // resolveActivity returns null when no installed app handles the market scheme, and the
         // web URL is then tried.
         if (intent.resolveActivity(packageManager) != null) {
             startActivity(intent)
         } else {
             val url = "http://play.google.com/store/apps/details?id=com.evsavik.apple.evsavik_mis"
             val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
             if (intent.resolveActivity(packageManager) != null) {
                 startActivity(intent)
             } else{
                 Toast.makeText(this, "No play store or browser app", Toast.LENGTH_LONG).show()
             }
         }
    }
    /**
     * Posts to the UI thread, so it may be called from a network callback; it shows the fragment
     * container, disables login and stops the spinner.
     */
    private fun showUpdateVersionFragment(versionName: String,isAutoLogin: Boolean) {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.ly_fragment_container).visibility = View.VISIBLE
            findViewById<Button>(R.id.login_login_btn).isEnabled = false

            val fragment = UpdateVersionFragment()
            val bundle = Bundle()
            // UpdateVersionFragment reads the version from its arguments under exactly this key,
            // including the space.
            bundle.putString("new version", versionName)
            fragment.arguments = bundle

            supportFragmentManager.beginTransaction()
                .replace(R.id.ly_fragment_container,fragment)
                .commitAllowingStateLoss()
            this.endRotationProgress()
        }
    }
    /**
     * Handles the end of the update download: it closes the progress UI, finds the file by
     * mDownLoadId, checks its signature and opens the package installer.
     */
    val myBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if(intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                // The download has ended, done or failed: its progress timer and dialog end too.
                progressTimer?.cancel()
                _apiClass._HTLoading.dismiss()

                val toast = Toast.makeText(this@LoginActivity,"下載完畢",Toast.LENGTH_LONG)
                toast.show()
                // The query is filtered to this app's download id, so other downloads finishing do
                // not match; an empty cursor skips the install.
                val cursor = downloadManager.query(DownloadManager.Query().setFilterById(mDownLoadId))
                if (cursor != null && cursor.moveToFirst()) {
                    // A failed download has no local file; its empty path fails the check below.
                    val uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) ?: "")
                    val file = File(uri.path ?: "")
                    val filePath = file.absolutePath

                    // Unregistered before the checks so a later completion broadcast does not run
                    // this again.
                    context.unregisterReceiver(this)
                    // The file is installed only when its package name and signing certificates
                    // match the running app; otherwise an error toast is shown.
                    if(!isSignedLikeThisApp(context, filePath)) {
                        val errorMsg = getResources()?.getString(R.string.error_01)
                        if(errorMsg != null) {
                            this@LoginActivity.longToast(errorMsg)
                        }
                        return
                    }
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    val fileType = "application/vnd.android.package-archive"

                    if (Build.VERSION.SDK_INT >= 24) {
                        if(file.isFile) {
                            // The authority must equal a FileProvider declared in the manifest as
                            // the package name plus ".provider", otherwise getUriForFile throws.
                            val apkUri = FileProvider.getUriForFile(
                                context,
                                context.packageName.toString() + ".provider",
                                File(filePath)
                            )
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(apkUri, fileType)
                        } else {
                            val errorMsg = getResources()?.getString(R.string.error_01)
                            if(errorMsg != null) {
                                this@LoginActivity.longToast(errorMsg)
                            }
                            return
                        }
                    } else {
                        // Below API 24 a plain file URI is accepted by the installer.
                        intent.setDataAndType(Uri.fromFile(File(filePath)), fileType)
                    }
                    context.startActivity(intent)
                }
            }
        }
    }
    /**
     * Returns true only when the archive parses, has the same package name and has a non-empty
     * signature set equal to the installed app's set.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(context: Context, apkPath: String): Boolean {
        val pm = context.packageManager
        // getPackageArchiveInfo returns null for a missing, empty or unreadable path, which is how
        // a failed download ends up false.
        val archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES) ?: return false
        // Checking the package name first rejects any other app's APK even when its signatures
        // match.
        if (archive.packageName != context.packageName) return false
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val archiveSigs = archive.signatures ?: return false
        val installedSigs = installed.signatures ?: return false
        // Comparing sets ignores order and duplicates, so signatures [A, B] and [B, A] match,
        // while an empty archive set is rejected even if the installed set were empty too.
        return archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
    }
    /**
     * The current update dialog, kept so initialize can dismiss it on the next resume.
     */
    var tipsDialog : AlertDialog? = null

    /**
     * Gets the push instance token and then starts the auto or manual login; a failed task shows a
     * toast and stops the spinner.
     */
    private fun fetchFirebaseToken(isAutoLogin : Boolean) {
        val instanceIdResult = FirebaseInstanceId.getInstance()
        instanceIdResult.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task:Task<InstanceIdResult>) {
                // When the task fails, the login stops here and the form stays usable.
                if (!task.isSuccessful) {
                    Log.d(TAG, "getInstanceId failed", task.exception)
                    Toast.makeText(this@LoginActivity,"Please check the network",Toast.LENGTH_SHORT).show()
                    endRotationProgress()
                    return
                }
                val token = task.result
                if (token != null) {
                    // The token is stored in three places: the field read by userLogin, the
                    // companion field and the shared _firebaseToken.
                    FIREBASE_TOKEN = token.token
                    firebase_token = token.token
                    Log.d(TAG,"Fetching firebase token success")
                    _firebaseToken = FIREBASE_TOKEN
                    if(_apiClass._isConnect) {
                        if(isAutoLogin == true)
                            autoLogin()
                        else
                            userLogin()
                    } else {
                        Toast.makeText(this@LoginActivity,"Please check the network",Toast.LENGTH_SHORT).show()
                        endRotationProgress()
                    }
                }
            }
        })
    }
    /**
     * Sets the form for email or staff-number mode and attaches the listeners; it runs on each
     * resume, and each setter replaces the listener set before.
     */
    private fun initializeUI() {
        var mode = userDataManager.readUserEmail(LOGIN_EMAIL)

        // An empty saved account starts in email mode; otherwise '@' in the saved value decides
        // the mode, in the same way as autoLogin.
        if(mode == "") {
            _modeHRNO = false
        } else {
            if(mode.contains("@")) {
                _modeHRNO = false
            } else {
                _modeHRNO = true
            }
        }
        if(_modeHRNO) {
            findViewById<TextView>(R.id.anim_email_acc_tv).text = getResources()?.getString(R.string.job_number)
            findViewById<EditText>(R.id.login_account_et).hint = getResources()?.getString(R.string.job_number)
            findViewById<TextView>(R.id.login_mode_tv).text = getResources()?.getString(R.string.login_mode_2)

            findViewById<TextView>(R.id.login_register_tv).visibility = View.GONE
            findViewById<TextView>(R.id.login_forgotpwd_tv).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.anim_email_acc_tv).text = getResources()?.getString(R.string.email_account)
            findViewById<EditText>(R.id.login_account_et).hint = getResources()?.getString(R.string.email_account)
            findViewById<TextView>(R.id.login_mode_tv).text = getResources()?.getString(R.string.login_mode_1)

            findViewById<TextView>(R.id.login_register_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.login_forgotpwd_tv).visibility = View.VISIBLE
        }
        // A manual login hides the keyboard for both fields and reruns the whole flow, config and
        // version check included, with auto-login off.
        findViewById<Button>(R.id.login_login_btn).setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                val visibilityEmail = findViewById<EditText>(R.id.login_account_et)
                hideKeyboard(visibilityEmail)
                val visibilityPassword = findViewById<EditText>(R.id.login_password_et)
                hideKeyboard(visibilityPassword)
                startLoginFlow(false)
            }
        })
        // Switching mode only flips the flag and the labels; the text already typed in the account
        // field stays.
        findViewById<TextView>(R.id.login_mode_tv).setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                _modeHRNO = !_modeHRNO
                if(_modeHRNO) {
                    findViewById<TextView>(R.id.anim_email_acc_tv).text = getResources()?.getString(R.string.job_number)
                    findViewById<EditText>(R.id.login_account_et).hint = getResources()?.getString(R.string.job_number)
                    findViewById<TextView>(R.id.login_mode_tv).text = getResources()?.getString(R.string.login_mode_2)

                    findViewById<TextView>(R.id.login_register_tv).visibility = View.GONE
                    findViewById<TextView>(R.id.login_forgotpwd_tv).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.anim_email_acc_tv).text = getResources()?.getString(R.string.email_account)
                    findViewById<EditText>(R.id.login_account_et).hint = getResources()?.getString(R.string.email_account)
                    findViewById<TextView>(R.id.login_mode_tv).text = getResources()?.getString(R.string.login_mode_1)

                    findViewById<TextView>(R.id.login_register_tv).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.login_forgotpwd_tv).visibility = View.VISIBLE
                }
            }
        })
        findViewById<TextView>(R.id.login_forgotpwd_tv).setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                forgotPassword()
            }
        })
        findViewById<TextView>(R.id.login_register_tv).setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                userRegister()
            }
        })


        // The floating label is shown up front when a saved account will be put in the field, so
        // it does not cover the text.
        var email = ""
        email = userDataManager.readUserEmail(LOGIN_EMAIL)
        if(email.length > 0) {
            findViewById<TextView>(R.id.anim_email_acc_tv).visibility = View.VISIBLE
        }
        findViewById<EditText>(R.id.login_account_et).setText("$email")
        // The floating label stays visible while the field has focus or holds non-blank text, and
        // it is animated within the root layout.
        findViewById<EditText>(R.id.login_account_et).setOnFocusChangeListener(object: View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.ly_root))
                findViewById<TextView>(R.id.anim_email_acc_tv).visibility =
                        if(hasFocus || findViewById<EditText>(R.id.login_account_et).text.toString().trim().isNotEmpty())
                            View.VISIBLE
                        else
                            View.GONE
            }
        })
        findViewById<EditText>(R.id.login_password_et).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus : Boolean) {
                TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.ly_root))
                findViewById<TextView>(R.id.anim_pw_tv).visibility =
                        if(hasFocus || findViewById<EditText>(R.id.login_password_et).text.toString().trim().isNotEmpty())
                            View.VISIBLE
                        else
                            View.GONE
            }
        })
    }
    /**
     * Reads the form, checks it and sends the login once until a delegate callback resets the
     * guard.
     */
    private fun userLogin() {
        if(_apiClass._isConnect) {

            // Checking email and password are not empty
            val email = findViewById<EditText>(R.id.login_account_et).text.toString().trim()
            val password = findViewById<EditText>(R.id.login_password_et).text.toString().trim()
            // The push token must also be set, but the toast mentions only email and password; "
            // " counts as empty because of the trim.
            if (email.isNullOrEmpty() || password.isNullOrEmpty() || FIREBASE_TOKEN.isNullOrEmpty()) {
                Toast.makeText(this, "Email and Password can't be empty", Toast.LENGTH_LONG).show()
                this.endRotationProgress()
                return
            }

            // Called again so that a manual login shows the spinner even when it did not start one
            // itself.
            startRotationProgress()

            // 檢查是否爆殺連點登入鍵
            if(_userLogin) {
                _userLogin = false

            // Logging in
                HttpApiGun.login(this, email, password)
                // Two login requests go out: one through HttpApiGun and one through the helper,
                // whose delegate callbacks continue the chain with the token.
                evsavikApiHelper.login(email, password, FIREBASE_TOKEN)

            }
        } else {
            toast("Please check network whether is available or not")
            this.endRotationProgress()
            // With no network the guard is reset so the next tap can try again.
            _userLogin = true
        }
    }
    private fun forgotPassword() {
        startActivity(Intent(this, ResetPasswordActivity::class.java))
    }
    private fun userRegister() {
        startActivity(Intent(this, SignUpActivity::class.java))
    }
    //=== / Evsavik delegate
    override fun handleNoResponse() {
        // Called by the helper when it gets no usable answer: it stops the spinner and, in
        // staff-number mode only, retries with getAuthHRNO.
        runOnUiThread {
            this.endRotationProgress()
            this._userLogin = true

            val email = findViewById<EditText>(R.id.login_account_et).text.toString().trim()
            val password = findViewById<EditText>(R.id.login_password_et).text.toString().trim()

            if(_modeHRNO) {
                evsavikApiHelper.getAuthHRNO(email, password)
            } else {
                println("")
            }
        }
    }
    /**
     * Shows the server or network message; the substring "rong password" matches both "Wrong
     * password" and "wrong password", and in that case a localized text is shown instead.
     */
    override fun errorNoResponse(msg: String) {
        runOnUiThread {
            this.endRotationProgress()
            this._userLogin = true
            // no network or other problem
            // show error message
            if(msg.contains("rong password")) {
                var errorMsg = getResources()?.getString(R.string.rongPassword)
                if(errorMsg != null) {
                    longToast(errorMsg)
                }
            } else {
                longToast(msg)
            }
        }
    }
    /**
     * Handles the result of the first login: error text in the token clears the matching field,
     * and a real token saves the credentials and fetches the user's profile.
     */
    override fun receivedToken(token: String) {
        runOnUiThread {
            _userLogin = true
            // An empty token in staff-number mode sends the user to ResetHRNOActivity, passing the
            // typed number through _account_HRNO.
            if(_modeHRNO && token == "") {
                this.endRotationProgress()
                _account_HRNO = this@LoginActivity.findViewById<EditText>(R.id.login_account_et).text.toString().trim()
                    startActivity(Intent(this, ResetHRNOActivity::class.java))
            } else {
                // The server's answer comes in the token string itself, so it is matched on this
                // text before being used as a token.
                if(token.contains("Account not found")) {
                    Toast.makeText(this, getResources()?.getString(R.string.errorNoAccount), Toast.LENGTH_LONG).show()
                    // Clear text
                    findViewById<EditText>(R.id.login_account_et).setText("")
                    this.endRotationProgress()
                    return@runOnUiThread
                } else if (token.contains("Wrong password")) {
                    Toast.makeText(this, getResources()?.getString(R.string.errorWrongPW), Toast.LENGTH_LONG).show()
                    // Clear text
                    findViewById<EditText>(R.id.login_password_et).setText("")
                    this.endRotationProgress()
                    return@runOnUiThread
                }

                // Save email and password
                val email = findViewById<EditText>(R.id.login_account_et).text.toString().trim()
                val password = findViewById<EditText>(R.id.login_password_et).text.toString().trim()
                // Credentials are saved only after a successful login, so autoLogin replays only
                // pairs that worked at least once.
                userDataManager.saveUserEmail(LOGIN_EMAIL, email)
                userDataManager.saveUserPassword(LOGIN_PASSWORD, password)

                this@LoginActivity.token = token
                // Held in the companion object so other screens can read the password after this
                // activity finishes.
                currentPassword = password
                // Fetch employee profile
                if(!_modeHRNO) {
                    // Email mode fetches the employee profile, which comes back through
                    // receivedEmployeeProfile; staff-number mode uses getUserHRNO.
                    evsavikApiHelper.getEmployeeProfile(this@LoginActivity.token)
                } else {
                    evsavikApiHelper.getUserHRNO(this@LoginActivity.token)
                }
            }
        }
    }
    /**
     * Keeps the profile for the later steps and the MainActivity extras, then starts the second
     * back-end login.
     */
    override fun receivedEmployeeProfile(employee: Employee) {
        runOnUiThread {
            Log.d(TAG, "$employee")
            this.currentEmployee = employee
            this.loginToEricApi()
        }
    }
    //=== / Evsavik delegate

    private fun loginToEricApi(registered: Boolean = false) {
        // Second login, using the account text and the profile's staff number; registered is true
        // only on the retry after registerUserToChat, which stops a loop of registrations.
        val email = findViewById<EditText>(R.id.login_account_et).text.toString().trim()
        // The staff number gets two leading zeros, so a user_HRNO of "12345" is sent as "0012345".
        val hrno = "00"+this.currentEmployee.user_HRNO
        val request = urlRequestBuilderForLoginPost(
            "$API_BASE_URL/login",
            email,
            hrno
        )
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                try {
                    val ericAuth = gson.fromJson(body, EricAuth::class.java)
                    Log.d(TAG, "$ericAuth")
                    // An empty user_id counts as failure; a non-empty one stores the access token
                    // before fetchEricUser uses it.
                    if( ericAuth.user_id.length > 0) {
                        accessToken = ericAuth.access_token
                        fetchEricUser(ericAuth.access_token)
                    } else {
                        errorHandlingForEricApi()
                    }
                } catch (throwable: Exception) {
                    // An answer without a user registers them once; after that it is an error.
                    if (registered) errorHandlingForEricApi() else registerUserToChat()
                }
            }
            // Network failure at any of these OkHttp steps only shows the error toast; there is no
            // retry.
            override fun onFailure(call: Call, e: IOException) {
                errorHandlingForEricApi()
            }
        })
    }

    /**
     * Creates the back-end user from the stored profile, with the staff number as both username
     * and original_id, then logs in again.
     */
    private fun registerUserToChat() {
        println(currentEmployee)
        val eric = EricUser()
        eric.email = currentEmployee.user_mail
        eric.username = currentEmployee.user_HRNO
        eric.name = currentEmployee.user_name
        eric.original_id = currentEmployee.user_HRNO
        // The request is built with an empty token because the user does not exist yet.
        val request = urlRequestBuilderForEricApiPostCreateNewUser(
            "$API_BASE_URL/users",
            "",
            eric
        )
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                try {
                    val ericUser = gson.fromJson(body, EricUser::class.java)
                    currentEricUser = ericUser
                    // Passing true here means a second failed answer is reported as an error
                    // instead of registering again.
                    loginToEricApi(true)
                } catch (e: JsonParseException) {
                    errorHandlingForEricApi()
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                errorHandlingForEricApi()
            }
        })
    }
    /**
     * Loads the logged-in user from "/me" with the new access token; success leads to the user
     * list and then to the main screen.
     */
    private fun fetchEricUser(token: String) {
        val request = urlRequestBuilderForEricApi(
            "$API_BASE_URL/me",
            token
        )
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                try {
                    val ericUser = gson.fromJson(body, EricUser::class.java)
                    currentEricUser = ericUser
                    fetchEricAllUsers()
                } catch (e: JsonParseException) {
                    errorHandlingForEricApi()
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                errorHandlingForEricApi()
            }
        })
    }
    /**
     * Called from OkHttp threads, so it posts to the UI thread; it leaves the form usable and does
     * not reset _userLogin.
     */
    private fun errorHandlingForEricApi() {
        runOnUiThread {
            this.endRotationProgress()
            toast("Can't login into DB")
        }
    }

    /**
     * Final step: passes the first login's token, the employee, the back-end user and the access
     * token to MainActivity.
     */
    private fun goToMainSectionWithUserAndToken(token: String) {
        runOnUiThread {
            this.endRotationProgress()
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("token_from_sever",token)
            intent.putExtra("current_user",currentEmployee)
            intent.putExtra(ERIC_USER,currentEricUser)
            intent.putExtra(ACCESS_TOKEN,accessToken)
            // The new, cleared task removes this screen from the back stack, so Back from the main
            // screen does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
    /**
     * Touches views directly, so callers must already be on the main thread; FLAG_NOT_TOUCHABLE
     * blocks all touches until endRotationProgress clears it.
     */
    fun startRotationProgress() {
        findViewById<RotateLoading>(R.id.rotateloading).start()
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
    /**
     * Wrapped in runOnUiThread because OkHttp and timer callbacks call it from background threads.
     */
    fun endRotationProgress() {
        runOnUiThread {
            findViewById<RotateLoading>(R.id.rotateloading).stop()
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
    /**
     * Fills EricUsersHolder with every known user before the main screen opens.
     */
    private fun fetchEricAllUsers() {
        // Reads the accessToken field, so it must run after loginToEricApi has stored a real
        // token.
        val request = urlRequestBuilderForEricApi("$API_BASE_URL/users", accessToken)
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                try {
                    val ericUsers = gson.fromJson(body, Array<EricUser>::class.java).toList()
                    // A null or empty array adds nothing, but navigation still goes ahead.
                    if(!ericUsers.isNullOrEmpty()) {
                        for (eric in ericUsers) {
                            EricUsersHolder.putUser(eric)
                        }
                    }
                    goToMainSectionWithUserAndToken(this@LoginActivity.token)
                } catch (e: JsonParseException) {
                    // A list that cannot be parsed stops the spinner without a message and without
                    // opening the main screen.
                    endRotationProgress()
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                errorHandlingForEricApi()
            }
        })
    }

    /**
     * Process-wide values that other screens read after this activity finishes: the push token and
     * the last password that logged in.
     */
    companion object {
        var firebase_token : String? = null
        var currentPassword : String = ""
    }
}
