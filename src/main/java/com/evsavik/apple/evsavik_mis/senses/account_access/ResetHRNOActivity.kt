/*
 * Resets a user's password against an HR number through a chain of asynchronous calls. The
 * register button checks the two fields locally, then creates a chat user, logs in with
 * credentials derived from the stored HR account, and finally posts the new password together with
 * the returned user id. Each network step is started from the previous step's callback, so the
 * steps always run in that order. Callbacks run off the main thread, so every view or toast change
 * goes through runOnUiThread or anko's uiThread. The loading dialog kept in get_apiClass() is
 * shared: it is shown before the chat call and dismissed when that call succeeds.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import com.evsavik.apple.evsavik_mis.api.fixedAddress
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.transition.TransitionManager

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.jaeger.library.StatusBarUtil
import com.superlht.htloading.view.HTLoading
import com.evsavik.apple.evsavik_mis.Brook.get_account_HRNO
import com.evsavik.apple.evsavik_mis.Brook.get_apiClass
import com.evsavik.apple.evsavik_mis.Brook.get_name_HRNO
import com.evsavik.apple.evsavik_mis.Brook.hideKeyboard
import com.evsavik.apple.evsavik_mis.Brook.set_tokenKey
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.API_BASE_URL
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isValidEmail
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForLoginPost
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPut
import com.evsavik.apple.evsavik_mis.extension.validPassword
import com.evsavik.apple.evsavik_mis.extension.validate
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricAuth
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser

import java.io.IOException
import java.net.URL
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_reset_hrno.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ResetHRNOActivity : CallingServerBaseActivity() {
    /**
     * Log tag; loginToEricApi logs the parsed login response under it.
     */
    private val TAG: String = ResetHRNOActivity::class.java.simpleName.toString()
    /**
     * Key for the stored email; it is read to build the chat user and written with the HR number
     * once the reset succeeds.
     */
    private val LOGIN_EMAIL = "email"
    /**
     * Key for the stored password; it is written after a successful reset and cleared with an
     * empty string when the back button is pressed.
     */
    private val LOGIN_PASSWORD = "password"

    /**
     * Client that sends the password-save request; the other calls fetch a client from
     * ServerApi.getEvsavikHttpClient() each time.
     */
    private val client = ServerApi.getEvsavikHttpClient()

    /**
     * Assigned in onCreate before any listener can read it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userDataManager: UserDataManager

    /**
     * Becomes true only when the CheckMail response body is exactly "true" (see updateUI).
     */
    private var validationEmail = false
    /**
     * Follows the new-password text watcher: true while the trimmed text passes validPassword.
     */
    private var validationPassword = false
    private var validationComfirmPassword = false


    /**
     * userDataManager must be created before initializeUI, because the listeners it installs use
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_hrno)
        StatusBarUtil.setTransparent(this)

        userDataManager = UserDataManager(this)
        initializeUI()

    }


    private fun initializeUI() {
        // Clears the value stored under the password key, then closes the screen.
        reset_register_back_btn_HRNO.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                userDataManager.saveUserLanguage(LOGIN_PASSWORD, "")
                finish()
            }
        })

        // When the first field loses focus with fewer than 8 characters, it is emptied and the
        // PasswordE toast is shown. For example, "abc1234" (7 characters) is cleared, while
        // "abc12345" is kept.
        reset_email_account_et_HRNO.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    if (reset_email_account_et_HRNO.text.toString().length < 8) {
                        // The keyboard is hidden after a 500 ms delay on the looper of the current
                        // thread, which is the UI thread for focus callbacks.
                        Handler().postDelayed({ hideKeyboard(this@ResetHRNOActivity) }, 500)
                        reset_email_account_et_HRNO.setText("")
                        Toast.makeText(
                            this@ResetHRNOActivity,
                            resources.getString(R.string.PasswordE),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }
            }
        })

        // Checks run in order: first the length, then whether the fields match. For example,
        // "abcdefgh" against "abcdefgX" passes the length check but fails the match, so only
        // new_password_et_HRNO is cleared and warning_confirm_password is shown.
        reset_regist_btn_HRNO.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View?) {
                println("")

                if (reset_email_account_et_HRNO.text.toString().length < 8) {
                    reset_email_account_et_HRNO.setText("")

                    Toast.makeText(
                        this@ResetHRNOActivity,
                        resources.getString(R.string.PasswordE),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    return

                } else if (reset_email_account_et_HRNO.text.toString() != new_password_et_HRNO.text.toString()) {
                    new_password_et_HRNO.setText("")

                    Toast.makeText(
                        this@ResetHRNOActivity,
                        resources.getString(R.string.warning_confirm_password),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    return
                }

                //유저를 등록할 때 사용한다.
                val ericUser = EricUser(0, get_name_HRNO(), userDataManager.readUserEmail(LOGIN_EMAIL), userDataManager.readUserEmail(LOGIN_EMAIL), "")

                // The chat user gets id 0, the name from get_name_HRNO, the stored email in both
                // middle fields, and an empty last field.
                signUpNewEricUser(ericUser)


            }
        })
    }


    /**
     * Shows the loading dialog (background 0, no text), then creates the chat user asynchronously.
     * Both branches of onSuccess dismiss the dialog and call loginToEricApi, so login goes ahead
     * whether or not a user object comes back.
     */
    fun signUpNewEricUser(user: EricUser) {

        get_apiClass().set_HTLoading(HTLoading(this))
        get_apiClass().get_HTLoading().setDialogBackground(0)
        get_apiClass().get_HTLoading().setLoadingText("").show()


        EricChatHelper.createEricUser(user, object : EricEntityCallback<EricUser> {
            override fun onError(ex: Exception?) {
                // Any creation error is reported as status 500; ex!! throws if the helper passes a
                // null exception.
                ServerApi.handleApiFailure(this@ResetHRNOActivity, 500, ex!!)
            }

            override fun onSuccess(mEricUser: EricUser?) {

                if (mEricUser == null) {

                    // doAsync with uiThread moves the dismissal to the main thread, whatever
                    // thread the helper calls back on.
                    doAsync {
                        uiThread {
                            get_apiClass().get_HTLoading().dismiss()
                        }
                    }

                    // loginToEricApi only enqueues a request, so calling it from the callback
                    // thread does not block.
                    loginToEricApi()

                } else {

                    doAsync {
                        uiThread {
                            get_apiClass().get_HTLoading().dismiss()
                        }
                    }

                    loginToEricApi()

                }
            }
        })


    }

    /**
     * Logs in with the stored HR account as the user name and "00" put in front of it as the
     * password. For example, account "12345" gives password "0012345".
     */
    private fun loginToEricApi() {
        val email_account = get_account_HRNO()
        val password_user = "00" + get_account_HRNO()

        val request = urlRequestBuilderForLoginPost(API_BASE_URL + "/login", email_account, password_user)

        ServerApi.getEvsavikHttpClient().newCall(request).enqueue(object : Callback {
            // A network failure shows the same "Can't login into DB" toast as a bad response.
            override fun onFailure(call: Call, e: IOException) {
                errorHandlingForEricApi()
            }

            override fun onResponse(call: Call, response: Response) {

                val JSONResponse = getResponseBodyString(response)

                val gson = GsonBuilder().create()

                try {
                    // Any exception while parsing the body or reading user_id falls into the catch
                    // below and shows the same toast.
                    val objectJson = gson.fromJson(JSONResponse, EricAuth::class.java)
                    Log.d(TAG, objectJson.toString())

                    // An empty user_id counts as a failed login; a non-empty one is passed on as
                    // the talk ID.
                    if (objectJson.user_id.isNotEmpty()) {

                        // Takes the new password from new_password_et_HRNO and trims it, so "
                        // pass1234 " is sent as "pass1234".
                        val password = new_password_et_HRNO.text.toString()
                        val password_trim = password.trim()

                        savePWD_byHRNO(get_account_HRNO(), password_trim, objectJson.user_id)

                    } else {
                        errorHandlingForEricApi()
                    }
                } catch (e: Exception) {
                    errorHandlingForEricApi()
                }


            }
        })
    }

    private fun errorHandlingForEricApi() {
        // Called from OkHttp callback threads, so the toast is posted to the UI thread.
        runOnUiThread { Toast.makeText(this@ResetHRNOActivity, "Can't login into DB", Toast.LENGTH_SHORT).show() }
    }

    //여기에서 비밀번호를 변경한다.
    fun savePWD_byHRNO(HRNO: String, password: String, talkID: String) {
        // Each query value is URL-encoded as UTF-8, so a password such as "a&b c" is sent as
        // "a%26b+c" and cannot break the query string.
        val urlFormal = "https://hr.example/api/Employee/SavePWD_byHRNO?HRNO=${URLEncoder.encode(HRNO, "UTF-8")}&Password_New=${URLEncoder.encode(password, "UTF-8")}&TalkID=${URLEncoder.encode(talkID, "UTF-8")}"
        val urlTest = "http://${fixedAddress("203.0.113.27")}:8024/api/Employee/SavePWD_byHRNO?HRNO=${URLEncoder.encode(HRNO, "UTF-8")}&Password_New=${URLEncoder.encode(password, "UTF-8")}&TalkID=${URLEncoder.encode(talkID, "UTF-8")}"

        val request: Request = if (HttpApiGun.IS_FORMAL_API) {
            Request.Builder().url(urlFormal).build()
        } else {
            Request.Builder().url(urlTest).build()
        }

        // HttpApiGun.IS_FORMAL_API picks the base URL. The POST body is an empty JSON object "{}",
        // because every value travels in the query string.
        val request1: Request = if (HttpApiGun.IS_FORMAL_API) {
            val json = JSONObject()
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = json.toString().toRequestBody(mediaType)
            Request.Builder().url(URL(urlFormal)).post(body).build()
        } else {
            val json = JSONObject()
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = json.toString().toRequestBody(mediaType)
            Request.Builder().url(URL(urlTest)).post(body).build()
        }


        // Network failures and non-2xx responses both end with the "Password could not be changed"
        // toast.
        client.newCall(request1).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this@ResetHRNOActivity, "Password could not be changed", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {

                val JSONResponse = getResponseBodyString(response)
                val gson = GsonBuilder().create()

                // The body has already been read by getResponseBodyString before this status
                // check.
                if (!response.isSuccessful) {
                    runOnUiThread { Toast.makeText(this@ResetHRNOActivity, "Password could not be changed", Toast.LENGTH_SHORT).show() }
                    return
                }

                try {
                    // The whole response body is stored as the token key; a null body is stored as
                    // an empty string.
                    set_tokenKey(JSONResponse ?: "")

                    //로그인 정보를 저장한다.
                    userDataManager.saveUserEmail(LOGIN_EMAIL, HRNO)
                    // Stores the HR number under the email key and the trimmed new password under
                    // the password key, then closes the screen only after both are saved.
                    userDataManager.saveUserPassword(LOGIN_PASSWORD, password)

                    finish()

                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Sends a PUT that passes the id as the QuickBloxID query value. The response body is read and
     * dropped, and failures are only printed.
     */
    private fun saveQBID(QBID: Int) {
        val request = urlRequestBuilderForPut("$YAMANIAPI/api/Employee/SaveQBID?QuickBloxID=$QBID")
        ServerApi.getEvsavikHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                getResponseBodyString(response)
            }
        })
    }

    /**
     * Each field's floating title shows while the field has focus. On blur it hides only if the
     * trimmed text is empty, and beginDelayedTransition animates that change.
     */
    private fun setTitleAnimation() {

        //Email_Account
        reset_email_account_et_HRNO.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {

                TransitionManager.beginDelayedTransition(transitionsContainer_reset)
                if (hasFocus) {
                    reset_email_title_tv_HRNO.visibility = View.VISIBLE
                } else {
                    if (reset_email_account_et_HRNO.text.toString().trim().isEmpty()) {
                        reset_email_title_tv_HRNO.visibility = View.GONE
                    } else {
                        reset_email_title_tv_HRNO.visibility = View.VISIBLE
                    }
                }

                // The email error message is re-evaluated with isValidEmail on every focus change.
                reset_email_account_et_HRNO.validate(resources.getString(R.string.form_error_message_2)) { it.isValidEmail() }

                if (!hasFocus) {
                    emailAccount = reset_email_account_et_HRNO.text.toString()
                    // When the field loses focus, its text is sent to the server check, whose
                    // result arrives through updateUI.
                    checkEmailAccount(emailAccount)
                }
            }
        })

        //New Password
        new_password_et_HRNO.afterTextChanged {
            // Runs after every edit. It sets validationPassword, toggles the length warning, and
            // tints the underline. mutate() keeps the color filter from spreading to other views
            // that share the same background drawable state.
            if (it.trim().validPassword()) {
                validationPassword = true
                reset_password_lengthwarning_tv_HRNO.visibility = View.GONE
                new_password_et_HRNO.background.mutate()
                    .setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            } else {
                validationPassword = false
                reset_password_lengthwarning_tv_HRNO.visibility = View.VISIBLE
                new_password_et_HRNO.background.mutate()
                    .setColorFilter(resources.getColor(R.color.warning_red), PorterDuff.Mode.SRC_ATOP)
            }
        }

        new_password_et_HRNO.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {

                TransitionManager.beginDelayedTransition(transitionsContainer_reset)
                if (hasFocus) {
                    reset_password_title_tv_HRNO.visibility = View.VISIBLE
                } else {
                    if (new_password_et_HRNO.text.toString().trim().isEmpty()) {
                        reset_password_title_tv_HRNO.visibility = View.GONE
                    } else {
                        reset_password_title_tv_HRNO.visibility = View.VISIBLE
                    }
                }

                // The field only has to be non-empty here; the length rule lives in the text
                // watcher above.
                new_password_et_HRNO.validate(resources.getString(R.string.form_error_message_1)) {
                    it.isNotEmpty()
                }

                if (!hasFocus) {
                    // On blur, the trimmed text is copied into both password and newPassword.
                    password = new_password_et_HRNO.text.toString().trim()
                    newPassword = new_password_et_HRNO.text.toString().trim()
                }
            }
        })
    }

    /**
     * Sends a GET to CheckMail with the URL-encoded address. A network failure is only printed and
     * leaves validationEmail unchanged.
     */
    private fun checkEmailAccount(email_Account: String) {
        val request = urlGetRequestBuilder("$YAMANIAPI/api/CheckCode/CheckMail?mail=${URLEncoder.encode(email_Account, "UTF-8")}")
        ServerApi.getEvsavikHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {

                val JSONResponse = getResponseBodyString(response)
                val gson = GsonBuilder().create()

                // Only a non-null body reaches updateUI, so a missing body leaves the previous
                // check state in place.
                if (JSONResponse != null) {
                    updateUI(JSONResponse)
                }

            }
        })
    }




    /**
     * Runs on the UI thread because it is called from an OkHttp callback. The match is exact, so
     * "True" or a quoted "\"true\"" counts as a failed check and shows the warning.
     */
    private fun updateUI(value: String) {
        runOnUiThread {
            val check_value = value

            if (check_value != "true") {
                validationEmail = false
                reset_check_account_imageview_HRNO.visibility = View.GONE
                reset_wrong_email_account_tv_HRNO.visibility = View.VISIBLE

                reset_email_account_et_HRNO.background.mutate()
                    .setColorFilter(
                        resources.getColor(R.color.warning_red),
                        PorterDuff.Mode.SRC_ATOP
                    )
            } else {
                validationEmail = true
                reset_check_account_imageview_HRNO.visibility = View.VISIBLE
                reset_wrong_email_account_tv_HRNO.visibility = View.GONE

                reset_email_account_et_HRNO.background.mutate()
                    .setColorFilter(
                        resources.getColor(R.color.colorAccent),
                        PorterDuff.Mode.SRC_ATOP
                    )
            }
        }
    }


}
