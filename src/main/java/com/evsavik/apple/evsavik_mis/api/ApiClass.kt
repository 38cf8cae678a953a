/*
 * Wraps HTTP calls for one Android activity: each request builds its own OkHttp client, runs
 * blocking on an Anko background thread, then switches to the UI thread to hand the body to a
 * callback or show a dialog. Failures are routed through checkErrorCode, which turns the codes 401
 * and 999 into dialogs tied to the stored activity. `_activity` and, for the loading spinner,
 * `_HTLoading` are lateinit, so they must be assigned before any request, dialog or reachability
 * call, or Kotlin throws UninitializedPropertyAccessException. Separately, createReachability
 * keeps `_isConnect` and a blocking network dialog in step with connectivity changes.
 */
package com.evsavik.apple.evsavik_mis.api

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import com.superlht.htloading.view.HTLoading
import com.evsavik.apple.evsavik_mis.Brook.get_tokenKey
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.isOnline
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.yesButton
import org.json.JSONObject
import ua.dalnenex.reachability.Reachability
import ua.dalnenex.reachability.ReachabilityStateObserver
import java.io.IOException
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit

class ApiClass{

    /**
     * Context for every dialog, resource lookup and LoginActivity launch; callbacks run against
     * whatever activity is stored here when they fire.
     */
    lateinit var _activity: AppCompatActivity
    lateinit var _HTLoading: HTLoading
    /**
     * The property `_HTLoading` already compiles to JVM accessors named
     * get_HTLoading/set_HTLoading, so these explicit functions need different JVM names to avoid a
     * signature clash.
     */
    @JvmName("setHTLoadingView") fun set_HTLoading(loading: HTLoading) { _HTLoading = loading }
    @JvmName("htLoadingView") fun get_HTLoading() = _HTLoading
    /**
     * Holds the most recent "no network" dialog so the next REACHABLE notification can dismiss it.
     */
    var tipsDialog: android.app.AlertDialog? = null
    var _isConnect: Boolean = false
    /**
     * Set by showLoading and cleared by dismissLoading, so repeated showLoading calls show the
     * spinner only once.
     */
    var _loadingBool: Boolean = false
    /**
     * Seconds; applied to connect, write and read on every client built below.
     */
    private val CONNECT_TIMEOUT = 30L
    private val READ_TIMEOUT = 30L
    private val WRITE_TIMEOUT = 30L




    fun createReachability() {

        //1. Create instance of Reachability class
        val reachability = Reachability(_activity)
        //2. Start reachability notifier (it will change reachability state and notify you about changes)
        reachability.startNotifier()
        //3. Add listener to catch reachability changes
        reachability.addListener(object : ReachabilityStateObserver {
            override fun onReachabilityStateChange(newState: Reachability.State) {
                // Any state other than REACHABLE counts as offline and raises a non-cancelable
                // dialog, so the user cannot dismiss it and must wait for connectivity to return.
                if(newState == Reachability.State.REACHABLE) {
                    _isConnect = true
                    tipsDialog?.dismiss()
                } else {
                    _isConnect = false

                    tipsDialog = android.app.AlertDialog.Builder(_activity).setCancelable(false)
                        .setTitle(_activity.resources?.getString(R.string.networkstatus))
                        //設置內容
                        .setMessage("")
                        .show()

                }
                println("")
            }
        })
    }

    fun checkErrorCode(_errorCode: Int){
        // Only 401 (auth rejected) and 999 (I/O failure) have handlers; any other code is silently
        // ignored.
        when (_errorCode){
            401 -> error_401()
            999 -> timeout_999()
        }
    }

    fun error_401(){
        // The single positive button sends the user to LoginActivity and finishes the current
        // activity, so it is not left on the back stack.
        _activity.alert(Appcompat, _activity.resources!!.getString(R.string.ValidationError), _activity.resources?.getString(R.string.Tips)) {
            yesButton {
                val intent = Intent(_activity, LoginActivity::class.java)
                _activity.startActivity(intent)
                _activity.finish()
            }
        }.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
    }

    /**
     * Informational only: the yes button just closes the dialog, and any follow-up is left to the
     * caller's `_timeout` lambda.
     */
    fun timeout_999(){
        _activity.alert(Appcompat, _activity.resources!!.getString(R.string.TimedOut), _activity.resources?.getString(R.string.Tips)) {
            yesButton {}
        }.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
    }


    /**
     * Fetches a fixed JSON config without an Authorization header and delivers the parsed object
     * on the UI thread.
     */
    fun getJSON(_callback:(JSONObject) -> Unit, _timeout: (() -> Unit)?) {


        doAsync {

            try {
                val client = OkHttpClient.Builder().apply {
                    connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                }.build()

                // Epoch milliseconds as a `v` query parameter make each request URL different, so
                // a cache keyed on the URL cannot return an earlier copy.
                val _dateTime = Date().time.toString()
                val response = client.newCall(Request.Builder().url(URL("https://udid.config-host.example/android/YWA_Android.json?v=$_dateTime")).get().build()).execute()
                val data = response.body?.string()

                // JSONObject throws JSONException on malformed text; that is not an IOException,
                // so the catch below does not handle it.
                val json = JSONObject(data)
                json ?: return@doAsync

                uiThread {
                    _callback(json)
                }

            } catch (e: IOException) {
                uiThread {
                    checkErrorCode(999)
                    _timeout?.invoke()
                }
                e.printStackTrace()
            }

        }

    }


    @SuppressLint("InflateParams")
    fun showLoading() {

        if(!_loadingBool){
            // Transparent background and empty text leave only the spinner visible.
            _HTLoading.setDialogBackground(Color.TRANSPARENT)
            _HTLoading.loadingText = ""
            _HTLoading.show()
            _loadingBool = true
        }

    }

    /**
     * Dismisses and resets the flag unconditionally, so it is harmless to call when nothing is
     * shown.
     */
    fun dismissLoading() {
        _HTLoading.dismiss()
        _loadingBool = false
    }



    /**
     * Authenticated GET; the bearer token is read from get_tokenKey() on the background thread at
     * the moment the request is built.
     */
    fun get(_url: String, _callback:(String) -> Unit, _timeout: (() -> Unit)?) {

        println("--- ApiClass  get ---")
        println(_url)

        // Connectivity is only logged here; the request is attempted whether or not the device
        // reports being online.
        val isOline = _activity.isOnline()
        println(isOline)

        doAsync {

            try {

                val client = OkHttpClient.Builder().apply {
                    connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                }.build()

                val response = client.newCall(Request.Builder().apply {
                    url(URL(_url))
                    header("Authorization", "Bearer ${get_tokenKey()}")
                    get()
                }.build()).execute()

                // The HTTP status code is never checked; only the body text decides between the
                // 401 dialog and the callback.
                val data = response.body?.string()

                var dataStr = data!!

                uiThread {
                    dataStr ?: return@uiThread
                    // Exact string comparison: a body like {"Message": "Auth Wrong"} with extra
                    // spaces would not match and would reach `_callback` instead.
                    if (dataStr == "{\"Message\":\"Auth Wrong\"}"){
                        checkErrorCode(401)
                    } else
                        _callback(dataStr)
                }

            } catch (e: IOException) {
                uiThread {
                    checkErrorCode(999)
                    _timeout?.invoke()
                }
                e.printStackTrace()
            }

        }

    }


    /**
     * Same flow as get, but sends `_object` serialized as a UTF-8 JSON body.
     */
    fun post(_url: String, _object: JSONObject, _callback:(String) -> Unit, _timeout: (() -> Unit)?) {

        println("--- ApiClass  post ---")

        var dataStr0 = _url

        // Single quotes in the URL are turned into double quotes before parsing, e.g. `?q='a'`
        // becomes `?q="a"`.
        if (dataStr0.contains("'")){
            dataStr0 = dataStr0.replace("'", "\"")
        }

        println(dataStr0)

        doAsync {

            try {

                val client = OkHttpClient.Builder().apply {
                    connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                }.build()


                val postBody = _object.toString().toRequestBody(
                    "application/json; charset=utf-8".toMediaTypeOrNull()
                )

                val response = client.newCall(Request.Builder().apply {
                    url(URL(dataStr0))
                    header("Authorization", "Bearer ${get_tokenKey()}")
                    post(postBody)
                }.build()).execute()

                val data = response.body?.string()

                var dataStr = data!!

                uiThread {
                    dataStr ?: return@uiThread
                    if (dataStr == "{\"Message\":\"Auth Wrong\"}"){
                        checkErrorCode(401)
                    }
                    else
                        _callback(dataStr)
                }

            } catch (e: IOException) {
                uiThread {
                    checkErrorCode(999)
                    _timeout?.invoke()
                }
                e.printStackTrace()
            }

        }

    }


    /**
     * Identical to post apart from the PUT verb; it logs the raw response body instead of the
     * rewritten URL and leaves quotes in the URL unchanged.
     */
    fun put(_url: String, _object: JSONObject, _callback:(String) -> Unit, _timeout: (() -> Unit)?) {

        println("--- ApiClass  put ---")
        println(_url)

        doAsync {

            try {

                val client = OkHttpClient.Builder().apply {
                    connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                }.build()


                val postBody = _object.toString().toRequestBody(
                    "application/json; charset=utf-8".toMediaTypeOrNull()
                )

                val response = client.newCall(Request.Builder().apply {
                    url(URL(_url))
                    header("Authorization", "Bearer ${get_tokenKey()}")
                    put(postBody)
                }.build()).execute()

                val data = response.body?.string()
                println(data)

                var dataStr = data!!

                uiThread {
                    dataStr ?: return@uiThread
                    if (dataStr == "{\"Message\":\"Auth Wrong\"}"){
                        checkErrorCode(401)
                    }
                    else
                        _callback(dataStr)
                }

            } catch (e: IOException) {
                uiThread {
                    checkErrorCode(999)
                    _timeout?.invoke()
                }
                e.printStackTrace()
            }

        }

    }

    /**
     * Downloads a page and scrapes one version string out of its HTML; nothing here catches
     * exceptions, and `_callback` is called only when a value is found.
     */
    fun Version(_urlStr: String, _callback:(String) -> Unit){

        doAsync {

            val client = OkHttpClient.Builder().apply {
                connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            }.build()

            val url = URL(_urlStr)
            print("-- Version --")
            println(url)

            val response = client.newCall(Request.Builder().apply {
                url(url)
                // This header describes the request, not the expected response, and a GET carries
                // no body.
                header("Content-Type", "application/json")
                get()
            }.build()).execute()

            val data = response.body?.string()

            // Splits on the literal marker text; index 1 is whatever follows the first occurrence,
            // and a page without the marker makes that index lookup throw.
            val item = data?.split("目前版本")

            val key = item?.let{

                // Cuts the text at its first `</span>`, splits that on the `htlgb` span opening
                // tag and takes the third piece, e.g. `x<span class="htlgb">y<span
                // class="htlgb">2.1.0</span>` splits into ["x", "y", "2.1.0"] and yields "2.1.0".
                it[1].split("</span>")[0].split("<span class=\"htlgb\">")[2].let{ listOf(it) }

            }

            val firstUrl = key?.get(0)
            println(firstUrl)


            uiThread {

                // The callback runs on the UI thread only when a string was extracted.
                firstUrl?.let {
                    _callback(it)
                }
            }


        }

    }


}
