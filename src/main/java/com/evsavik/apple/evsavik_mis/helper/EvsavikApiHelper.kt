/*
 * Sends login and employee lookups to a remote HTTP API and reports each outcome to the hosting
 * Activity through the EvsavikRequesterResponse callbacks. Each public method picks one of two URL
 * forms by HttpApiGun.IS_FORMAL_API (login also checks _modeHRNO), adds a Bearer Authorization
 * header where needed, sets isLoadingData and enqueues the request on the shared OkHttp client.
 * Gson decodes response bodies into LoginUser or an Employee array, and the HRNO login also writes
 * the user name into the shared _name_HRNO. Callbacks arrive on an OkHttp worker thread, not the
 * main thread.
 */
package com.evsavik.apple.evsavik_mis.helper

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.evsavik.apple.evsavik_mis.Brook._modeHRNO
import com.evsavik.apple.evsavik_mis.Brook._name_HRNO
import com.evsavik.apple.evsavik_mis.api.HttpAPiServer
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.model.data.evsavik.LoginUser
import java.io.IOException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The constructor argument must be an Activity that also implements EvsavikRequesterResponse,
 * because init casts it to that interface.
 */
class EvsavikApiHelper(listeningActivity: Activity) {

    /**
     * Every method below is called from inside an OkHttp enqueue callback, so implementations run
     * off the main thread and must switch to it themselves before touching views.
     */
    interface EvsavikRequesterResponse {
        fun receivedToken(token: String)
        fun handleNoResponse()
        fun receivedEmployeeProfile(employee: Employee)

        /**
         * Receives the stripped HRNO login body when it cannot be parsed as LoginUser, so the
         * server's own text can be shown as the error.
         */
        fun errorNoResponse(body: String)
    }

    private val client: OkHttpClient
    private val evsavikRequesterResponse: EvsavikRequesterResponse
    private val context: Context

    private val TAG: String = EvsavikApiHelper::class.java.simpleName

    /**
     * Set to true just before each enqueue and set back to false in the failure, empty-result and
     * parse-error branches; the success branches leave it as it is.
     */
    var isLoadingData = false
        private set

    /**
     * Path pieces for the builder URLs: URL_PATH_1/2/3 give /api/Auth/login, URL_PATH_1 plus
     * URL_PATH_EMPLOYEE gives /api/Employee.
     */
    companion object {
        private const val URL_AUTHORITY = "corp-portal.example"
        private const val URL_PATH_1 = "api"
        private const val URL_PATH_2 = "Auth"
        private const val URL_PATH_3 = "login"
        private const val URL_QUERY_PARAM_EMAIL_KEY = "email"
        private const val URL_QUERY_PARAM_PASSWORD_KEY = "password"
        private const val URL_QUERY_PARAM_DEVICEID_KEY = "deviceID"
        private const val URL_PATH_EMPLOYEE = "Employee"
        private const val URL_QUERY_PARAM_RETURNJSON_KEY = "returnJSON"

        private val URL_SCHEME = "https"
        private val AUTHORIZATION = "Authorization"
        private val Get_UseHRNO = "Get_UseHRNO"
        private val GetAuth_byHRNO = "GetAuth_byHRNO"
    }

    init {
        // A plain cast, so an Activity that does not implement the interface throws
        // ClassCastException here.
        evsavikRequesterResponse = listeningActivity as EvsavikRequesterResponse
        context = listeningActivity.applicationContext
        // Reuses the shared client from ServerApi, so every request goes through that client's
        // configuration.
        client = ServerApi.evsavikHttpClient
    }

    /**
     * Request.Builder defaults to GET when no method is set.
     */
    private fun requestBuildBy(url: String): Request {
        return Request.Builder()
            .url(url)
            .build()
    }

    /**
     * headers() replaces the builder's whole header set with the one given.
     */
    private fun requestBuildWithAuthBy(url: String, header: Headers): Request {
        return Request.Builder()
            .url(url)
            .headers(header)
            .build()
    }

    /**
     * Builds four possible login URLs, keeps one, and reports the token or the failure through the
     * listener.
     */
    fun login(email: String, password: String, firebase_token: String) {
        val loginUrl_PROD =
            Uri.Builder().scheme(URL_SCHEME).authority(URL_AUTHORITY).appendPath(URL_PATH_1)
                .appendPath(URL_PATH_2).appendPath(URL_PATH_3)
                .appendQueryParameter(URL_QUERY_PARAM_EMAIL_KEY, email)
                .appendQueryParameter(URL_QUERY_PARAM_PASSWORD_KEY, password)
                .appendQueryParameter(URL_QUERY_PARAM_DEVICEID_KEY, firebase_token)
                .build().toString()

        // The hand-built URLs below concatenate strings, so values are encoded here first; for
        // example "a b@x" becomes "a%20b%40x".
        val encodedEmail = Uri.encode(email)
        val encodedPassword = Uri.encode(password)
        val encodedDeviceId = Uri.encode(firebase_token)

        // Same Auth/login route and keys as above, but based on HttpAPiServer.Evsavik.rootUrl.
        var loginUrl = HttpAPiServer.Evsavik.rootUrl +
                URL_PATH_2 + "/" + URL_PATH_3 + "?" +
                URL_QUERY_PARAM_EMAIL_KEY + "=" + encodedEmail + "&" +
                URL_QUERY_PARAM_PASSWORD_KEY + "=" + encodedPassword + "&" +
                URL_QUERY_PARAM_DEVICEID_KEY + "=" + encodedDeviceId

        // HRNO-mode forms use a Login path with HRNO, PWD and DeviceID keys instead of email,
        // password and deviceID.
        val StringUrl_PROD =
            "https://corp-portal.example/api/Login?HRNO=$encodedEmail&PWD=$encodedPassword&DeviceID=$encodedDeviceId"
        val StringUrl_TEST =
            HttpAPiServer.Evsavik.rootUrl + "Login?" +
                    "HRNO" + "=" + encodedEmail + "&" +
                    "PWD" + "=" + encodedPassword + "&" +
                    "DeviceID" + "=" + encodedDeviceId


        // Choice table: _modeHRNO with IS_FORMAL_API gives StringUrl_PROD, _modeHRNO alone gives
        // StringUrl_TEST, IS_FORMAL_API alone gives loginUrl_PROD, neither gives the rootUrl-based
        // loginUrl.
        loginUrl = if (_modeHRNO) {
            if (HttpApiGun.IS_FORMAL_API) StringUrl_PROD else StringUrl_TEST
        } else {
            if (HttpApiGun.IS_FORMAL_API) loginUrl_PROD else loginUrl
        }

        var request = requestBuildBy(loginUrl)

        // In HRNO mode the GET is replaced by a POST to the same URL whose body is the empty JSON
        // object "{}".
        if(_modeHRNO) {
            val requestBodyJon =
                JSONObject().toString().toRequestBody(
                    "application/json; charset=utf-8".toMediaTypeOrNull()
                )

            request = Request.Builder()
                .url(URL(loginUrl))
                .post(requestBodyJon)
                .build()
        }

        isLoadingData = true

        // Logs only the encoded path, so the query string with its credentials is left out of the
        // log.
        Log.d(TAG, request.url.encodedPath)

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isLoadingData = false
                e.printStackTrace()
                evsavikRequesterResponse.handleNoResponse()
            }

            override fun onResponse(call: Call, response: Response) {

                // Outside HRNO mode the whole raw body is handed on as the token, unparsed.
                if(!_modeHRNO){
                    val token = response.getResponseBodyString()
                    if (token != null) {
                        evsavikRequesterResponse.receivedToken(token)
                    }

                }else {
                    val responseBody = response.getResponseBodyString()
                    // Both null and an empty body go to handleNoResponse.
                    if (responseBody != null && responseBody != "") {
                        // Strip the two wrapping characters on each side before parsing
                        val from2 = responseBody!!.drop(2)
                        // A body of 10 characters leaves the 6 in the middle; a body of 4 or fewer
                        // leaves an empty string.
                        val toGetName = from2.dropLast(2)
                        val gson = GsonBuilder().create()

                        try {
                            var loginUserHRNO = gson.fromJson(toGetName, LoginUser::class.java)
                            println(loginUserHRNO)
                            // Stores the user name in the shared _name_HRNO before the token is
                            // forwarded, so it is already set when receivedToken runs.
                            _name_HRNO = loginUserHRNO.user_Name
                            val token = loginUserHRNO.token
                            if (token != null) {
                                evsavikRequesterResponse.receivedToken(token)
                            } else {
                                isLoadingData = false
                                evsavikRequesterResponse.handleNoResponse()
                            }

                        } catch (e: JsonSyntaxException) {
                            // If the stripped text is not valid LoginUser JSON, non-empty text
                            // goes on to errorNoResponse and empty text to handleNoResponse.
                            isLoadingData = false
                            e.printStackTrace()
                            if(toGetName != "") {
                                evsavikRequesterResponse.errorNoResponse(toGetName)
                            }else{
                                evsavikRequesterResponse.handleNoResponse()
                            }
                        }
                    } else {
                        isLoadingData = false
                        evsavikRequesterResponse.handleNoResponse()
                    }
                }
            }
        })
    }

    /**
     * Fetches the signed-in employee with the given token and delivers the first record of the
     * returned array.
     */
    fun getEmployeeProfile(token: String) {

        val getEmployeeProfileUrl_PROD = Uri.Builder().scheme(URL_SCHEME).authority(URL_AUTHORITY)
            .appendPath(URL_PATH_1)
            .appendPath(URL_PATH_EMPLOYEE)
            .appendQueryParameter(URL_QUERY_PARAM_RETURNJSON_KEY, true.toString())
            .build().toString()

        val getEmployeeProfileUrl_TEST =
            HttpAPiServer.Evsavik.rootUrl + URL_PATH_EMPLOYEE + "?returnJSON=true"


        // Removes every double quote, so a token passed in as "\"abc\"" becomes "Bearer abc".
        val token1 = "Bearer $token".replace("\"", "")
        val header = Headers.Builder()
            .add(AUTHORIZATION, token1)
            .build()

        val getEmployeeProfileUrl =
            if (HttpApiGun.IS_FORMAL_API) getEmployeeProfileUrl_PROD else getEmployeeProfileUrl_TEST
        var request = requestBuildWithAuthBy(getEmployeeProfileUrl, header)


        isLoadingData = true
        Log.d(TAG, request.url.encodedPath)
        Log.d(TAG, "fetch EMPLOYEE")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isLoadingData = false
                evsavikRequesterResponse.handleNoResponse()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                try {
                    // The body is expected to be a JSON array; a null result or an empty array
                    // both end in handleNoResponse.
                    var employeeObject = gson.fromJson(responseBody, Array<Employee>::class.java)
                    val employee = employeeObject?.firstOrNull()
                    if (employee != null) {
                        evsavikRequesterResponse.receivedEmployeeProfile(employee)
                    } else {
                        isLoadingData = false
                        evsavikRequesterResponse.handleNoResponse()
                    }

                } catch (e: JsonSyntaxException) {
                    isLoadingData = false
                    e.printStackTrace()
                    evsavikRequesterResponse.handleNoResponse()
                }
            }
        })
    }


    /**
     * Same flow and parsing as getEmployeeProfile, but calls the Employee/Get_UseHRNO route.
     */
    fun getUserHRNO(token: String) {

        val getEmployeeProfileUrl_PROD = Uri.Builder().scheme(URL_SCHEME).authority(URL_AUTHORITY)
            .appendPath(URL_PATH_1)
            .appendPath(URL_PATH_EMPLOYEE)
            .appendPath(Get_UseHRNO)
            .appendQueryParameter(URL_QUERY_PARAM_RETURNJSON_KEY, true.toString())
            .build().toString()

        // The rootUrl-based form is kept unless IS_FORMAL_API selects the builder form.
        var getEmployeeProfileUrl =
            HttpAPiServer.Evsavik.rootUrl + URL_PATH_EMPLOYEE + "/" + Get_UseHRNO + "?returnJSON=true"


        val token1 = "Bearer $token".replace("\"", "")
        val header = Headers.Builder()
            .add(AUTHORIZATION, token1)
            .build()

        getEmployeeProfileUrl =
            if (HttpApiGun.IS_FORMAL_API) getEmployeeProfileUrl_PROD else getEmployeeProfileUrl

        var request = requestBuildWithAuthBy(getEmployeeProfileUrl, header)


        isLoadingData = true
        Log.d(TAG, request.url.encodedPath)
        Log.d(TAG, "getUserHRNO")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isLoadingData = false
                evsavikRequesterResponse.handleNoResponse()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                try {
                    var employeeObject = gson.fromJson(responseBody, Array<Employee>::class.java)
                    val employee = employeeObject?.firstOrNull()
                    if (employee != null) {
                        evsavikRequesterResponse.receivedEmployeeProfile(employee)
                    } else {
                        isLoadingData = false
                        evsavikRequesterResponse.handleNoResponse()
                    }

                } catch (e: JsonSyntaxException) {
                    isLoadingData = false
                    e.printStackTrace()
                    evsavikRequesterResponse.handleNoResponse()
                }
            }
        })
    }

    /**
     * Requests authentication by HRNO and password, both sent as query parameters, and passes the
     * raw body on as the token.
     */
    fun getAuthHRNO(hrno: String, pw: String) {

        // Uri.Builder encodes hrno and pw here, while the rootUrl form below encodes them with
        // Uri.encode.
        val getEmployeeAuthHRNO_PROD = Uri.Builder().scheme(URL_SCHEME).authority(URL_AUTHORITY)
            .appendPath(URL_PATH_1)
            .appendPath(URL_PATH_2)
            .appendPath(GetAuth_byHRNO)
            .appendQueryParameter(URL_QUERY_PARAM_RETURNJSON_KEY, true.toString())
            .appendQueryParameter("HRNO", hrno)
            .appendQueryParameter("Password", pw)
            .build().toString()

        val getEmployeeAuthHRNO_TEST =
            HttpAPiServer.Evsavik.rootUrl + URL_PATH_2 + "/" + GetAuth_byHRNO + "?" +
                    "returnJSON=true" + "&" +
                    "HRNO" + "=" + Uri.encode(hrno) + "&" +
                    "Password" + "=" + Uri.encode(pw)

        // The header value is the fixed text "Bearer " with no token after it, since no token is
        // available yet.
        val token1 = "Bearer ".replace("\"", "")
        val header = Headers.Builder()
            .add(AUTHORIZATION, token1)
            .build()

        val getEmployeeAuthHRNOUrl =
            if (HttpApiGun.IS_FORMAL_API) getEmployeeAuthHRNO_PROD else getEmployeeAuthHRNO_TEST

        var request = requestBuildWithAuthBy(getEmployeeAuthHRNOUrl, header)


        isLoadingData = true
        Log.d(TAG, request.url.encodedPath)
        Log.d(TAG, "getAuthHRNO")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isLoadingData = false
                evsavikRequesterResponse.handleNoResponse()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.getResponseBodyString()
                try {
                    if (responseBody != null) {
                        // The body is handed on unparsed, exactly as received, so any quotes
                        // around it remain until a later Bearer header build strips them.
                        evsavikRequesterResponse.receivedToken(responseBody)
                    }

                } catch (e: JsonSyntaxException) {
                    isLoadingData = false
                    e.printStackTrace()
                    evsavikRequesterResponse.handleNoResponse()
                }
            }
        })
    }

}
