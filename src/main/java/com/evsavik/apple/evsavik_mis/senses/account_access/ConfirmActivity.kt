/*
 * Drives the screen where a user enters an emailed verification code, then finishes registration
 * and sign-in. onCreate reads the account details from the launching intent and starts a
 * ten-minute validity countdown; submitting the code calls CheckCode, and success hands off to
 * EvsavikApiHelper.login. The helper's callbacks, receivedToken and then receivedEmployeeProfile,
 * pick one of two paths. In password-setup mode a dialog leads to confirmSetting, then Eric login,
 * /me and /users, and finally MainActivity. Otherwise an Eric user is created and its id saved
 * through SaveQBID before UserProfileActivity opens. Network callbacks run off the main thread, so
 * every UI step goes through runOnUiThread.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.jaeger.library.StatusBarUtil
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.API_BASE_URL
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.RegisterFailedDialogFragment
import com.evsavik.apple.evsavik_mis.dialog.SettingNewPasswordFragment
import com.evsavik.apple.evsavik_mis.dialog.VerifyCodeInvaildDialogFragment
import com.evsavik.apple.evsavik_mis.extension.ACCESS_TOKEN
import com.evsavik.apple.evsavik_mis.extension.EMAIL_ACCOUNT
import com.evsavik.apple.evsavik_mis.extension.ERIC_USER
import com.evsavik.apple.evsavik_mis.extension.NEW_PASSWORD
import com.evsavik.apple.evsavik_mis.extension.PASSWORD
import com.evsavik.apple.evsavik_mis.extension.SETUP_PASSWORD
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestForDefaultPost
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForEricApi
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForLoginPost
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPut
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.helper.EvsavikApiHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricAuth
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import kotlinx.android.synthetic.main.activity_confirm.*
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ConfirmActivity : CallingServerBaseActivity(),
        EvsavikApiHelper.EvsavikRequesterResponse,
        SettingNewPasswordFragment.SetNewPasswordDelegate,
        RegisterFailedDialogFragment.RegisterFailedHandling,
        VerifyCodeInvaildDialogFragment.InvalidCodeDelegate {


    private val TAG = ConfirmActivity::class.java.simpleName
    /**
     * Set in receivedEmployeeProfile, and read when the intent for UserProfileActivity or
     * MainActivity is built, so neither navigation may run before the profile arrives.
     */
    private lateinit var currentUser: Employee
    private lateinit var firebaseToken: String
    private lateinit var evsavikToken: String
    /**
     * Ten-minute code-validity countdown. It is set to null whenever the activity leaves on
     * purpose, and onFinish checks for null before showing the expiry dialog.
     */
    private var timer: CountDownTimer? = null
    /**
     * One-minute cooldown that keeps the resend link unclickable after a resend.
     */
    private var resendTimer: CountDownTimer? = null
    /**
     * Trimmed text of the code field, captured on each submit and sent as the CheckCode query
     * value.
     */
    private var authcode = ""
    private val client = ServerApi.evsavikHttpClient
    private lateinit var evsavikApiHelper: EvsavikApiHelper
    /**
     * Receives the same token as evsavikToken in receivedToken.
     */
    private var tokenForForgotPassword: String = ""
    /**
     * Filled from the /me response and passed to MainActivity under ERIC_USER.
     */
    private lateinit var currentEricUser: EricUser
    /**
     * Eric access token taken from the login response. fetchEricAllUsers and the MainActivity
     * intent read it, so it must be set before they run.
     */
    private lateinit var accessToken: String
    /**
     * Built from the employee profile. signUpNewEricUser uses it as the account to create, and
     * loginToEricApi uses it for the login credentials.
     */
    private lateinit var ericUser: EricUser
    private var userDataManager: UserDataManager?= null


    /**
     * Called by the expiry dialog. It stops and clears both timers before closing, so no further
     * tick touches this screen.
     */
    override fun handleCodeInvalid() {
        timer?.cancel()
        resendTimer?.cancel()
        resendTimer = null
        timer = null
        finish()
    }

    /**
     * Runs on the UI thread because the OkHttp failure callbacks that call it run on a background
     * thread.
     */
    override fun handleNoResponse() {
        runOnUiThread {
            endRotationProgress()
            Toast.makeText(this, "System No response, please inform MIS", Toast.LENGTH_LONG).show()
        }
    }

    override fun errorNoResponse(body: String) {
        TODO("Not yet implemented")
    }

    /**
     * Cancels both countdowns so their ticks do not keep updating views after the activity is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.timer?.cancel()
        this.resendTimer?.cancel()
    }

    override fun handleRegistFailed() {
        // Only acts while the validity timer is still set. Once a navigation has cleared it, a
        // late callback does nothing.
        if (this.timer != null) {
            val intent = Intent(this@ConfirmActivity, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK makes LoginActivity the only activity left, so
            // Back cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            timer?.cancel()
            resendTimer?.cancel()
            // Clearing the field stops a pending onFinish from showing the expiry dialog.
            this.timer= null
            this.resendTimer= null

            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm)

        StatusBarUtil.setTransparent(this)
        // Missing extras fall back to an empty string, or false for the setup flag.
        emailAccount = this.intent?.getStringExtra(EMAIL_ACCOUNT)?: ""
        password= this.intent?.getStringExtra(PASSWORD)?: ""
        newPassword= this.intent?.getStringExtra(NEW_PASSWORD)?: ""
        isSetupPassword= intent.getBooleanExtra(SETUP_PASSWORD, false)
        // Read from LoginActivity's static field, with an empty string when it was never set.
        firebaseToken= LoginActivity.firebase_token?: ""

        userDataManager= UserDataManager(this)
        evsavikApiHelper = EvsavikApiHelper(this)
        initializeComponent()
    }

    private fun initializeComponent() {

        this.emailtext.text = "[$emailAccount]"


        this.confirm_resend_tv.setOnClickListener {
            askServerToSendConfirmCode()
            // Cancelling and then starting the same CountDownTimer restarts the full ten minutes,
            // so a new code gets a fresh window.
            this.timer?.cancel()
            this.timer?.start()
            // Stays unclickable until the resend timer's onFinish turns it back on.
            confirm_resend_tv.isClickable = false
            setupResendCodeTimer()
        }

        this.confirm_authcodetext.afterTextChanged {
            // The clear button appears only while the field holds text.
            this.confirm_clear_et.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }

        this.confirm_clear_et.setOnClickListener {
            this.confirm_authcodetext.setText("")
        }

        this.confirm_sendauth_btn.setOnClickListener {
            // Trimmed first, so a code made only of spaces counts as empty and is rejected before
            // any request.
            this.authcode = this.confirm_authcodetext.text.toString().trim()

            if (authcode.isEmpty()) {
                Toast.makeText(this, "Auth Code Can't Be Empty", Toast.LENGTH_SHORT).show()
            } else {
                this.registerUserToServer()
            }
        }

        this.confirm_report_tv.setOnClickListener {
            val intent = Intent(this, ReportUsActivity::class.java)
            intent.putExtra(EMAIL_ACCOUNT, emailAccount)
            startActivity(intent)
        }

        setupTimer()
    }

    private fun setupTimer() {

        // Counts down 10 × 60 × 1000 = 600000 ms and ticks every 1000 ms.
        this.timer = object : CountDownTimer(10 * 60 * 1000.toLong(), 1000.toLong()) {
            override fun onFinish() {
                if (timer != null) {
                    // show() can throw IllegalStateException after the activity's state has been
                    // saved, for example when the timer ends while the app is in the background.
                    // The exception is caught so the app does not crash.
                    try {
                        val dialog = VerifyCodeInvaildDialogFragment()
                        dialog.isCancelable = false
                        dialog.show(supportFragmentManager, "VerifyCodeInvaildDialogFragment")
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }

                }


            }

            override fun onTick(millisUntilFinished: Long) {
                // Whole minutes plus zero-padded seconds. For example, 125000 ms gives 125 / 60 =
                // 2 and 125 % 60 = 5, padded to "05", so the label reads "2:05".
                val part1 = (millisUntilFinished / 1000 / 60)

                var part2 = (millisUntilFinished / 1000 % 60).toString()
                part2 = if (part2.length == 1) "0$part2" else part2
                val string = resources.getString(R.string.remain_time_2)
                this@ConfirmActivity.confirm_timetext.text = "$string $part1:$part2"
            }
        }
        this.timer?.start()


    }

    private fun setupResendCodeTimer() {
        // 60000 ms cooldown with one-second ticks.
        val timeMilis = 1000 * 60
        this.resendTimer = object : CountDownTimer(timeMilis.toLong(), 1000) {
            override fun onFinish() {
                confirm_resend_tv.isClickable = true
                confirm_resend_tv.text = resources.getString(R.string.resend_verify_code)
            }

            override fun onTick(millisUntilFinished: Long) {

                // Only the seconds are shown, padded to two digits. For example, 9000 ms left
                // shows "(09)".
                var part1 = (millisUntilFinished / 1000 % 60).toString()
                part1 = if (part1.length == 1) "0$part1" else part1

                val string = resources.getString(R.string.resend_verify_code)
                this@ConfirmActivity.confirm_resend_tv.text = "$string ($part1)"

            }
        }

        resendTimer?.cancel()
        resendTimer?.start()
    }

    private fun registerUserToServer() {
        // Each value is URL-encoded so characters such as "@" or "&" in the email, code or
        // password cannot break the query string.
        val url = "$YAMANIAPI/api/CheckCode?mail=${URLEncoder.encode(emailAccount, "UTF-8")}" +
                "&CheckCode=${URLEncoder.encode(authcode, "UTF-8")}" +
                "&newPwd=${URLEncoder.encode(password, "UTF-8")}"
        val request = urlGetRequestForDefaultPost(url)
        this.client.newCall(request).enqueue(object : Callback {


            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                handleNoResponse()
            }

            override fun onResponse(call: Call, response: Response) {
                // A success passes "OK", and anything else passes the HTTP status as text, for
                // example "400". The response is closed right away because its body is not read.
                val feedback = if (response.isSuccessful) "OK" else response.code.toString()
                response.close()
                registerFeedback(feedback)
            }
        })
    }

    private fun registerFeedback(feedback: String) {
        // Switches to the UI thread because it is called from the OkHttp callback thread.
        runOnUiThread {
            println(feedback)
            if (feedback == "OK" || feedback == "Ok" || feedback == "ok" || feedback == "") {

                // Starts the login chain. EvsavikApiHelper reports back through receivedToken.
                this.evsavikApiHelper.login(emailAccount, password, this.firebaseToken)
            } else {

                Toast.makeText(this, "Register failed, please check your auth code again", Toast.LENGTH_SHORT).show()

            }
        }
    }

    private fun goToUserProfile() {
        // CLEAR_TASK together with NEW_TASK leaves UserProfileActivity as the root. Both timers
        // are cleared first so neither keeps firing once this screen is gone.
        runOnUiThread {
            val intent = Intent(this, UserProfileActivity::class.java)
            intent.putExtra("current_user", this.currentUser)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            this.timer?.cancel()
            this.resendTimer?.cancel()
            this.timer = null
            this.resendTimer = null
            startActivity(intent)
            finish()
        }
    }

    /**
     * Login callback. It stores the token here and in MainActivity's static field, then requests
     * the profile, which arrives in receivedEmployeeProfile.
     */
    override fun receivedToken(token: String) {
        runOnUiThread {
            this.evsavikToken = token
            MainActivity.evsavikToken = token
            this.tokenForForgotPassword = token
            evsavikApiHelper.getEmployeeProfile(this.evsavikToken)
        }

    }

    override fun receivedEmployeeProfile(employee: Employee) {
        runOnUiThread {
            currentUser= employee
            // The Eric user gets id 0 and an empty last field. Its other fields come from the
            // profile's name, mail and HRNO.
            ericUser= EricUser(0, employee.user_name, employee.user_mail, employee.user_HRNO, "")
            // The setup flag from the intent decides between the new-password dialog path and
            // direct Eric sign-up.
            if(this.isSetupPassword) {
                showDialog()
            }else {
                signUpNewEricUser(ericUser)
            }

        }
    }

    /**
     * The dialog cannot be dismissed. The flow resumes only when it calls confirmSetting.
     */
    private fun showDialog() {
        val dialog = SettingNewPasswordFragment()
        val fm = this.supportFragmentManager
        dialog.isCancelable= false
        dialog.show(fm, "ReceiveCodeDialogFragment")

    }

    override fun confirmSetting() {
        loginToEricApi()
    }


    private fun signUpNewEricUser(user: EricUser) {
        EricChatHelper.createEricUser(user, object : EricEntityCallback<EricUser> {
            override fun onError(e: Exception?) {
                // Creation errors are reported through ServerApi.handleApiFailure with status 500.
                ServerApi.handleApiFailure(this@ConfirmActivity, 500, e!!)
            }

            override fun onSuccess(mEricUser: EricUser?) {


                // A null user from a successful call is treated as a failed registration. A
                // non-dismissible dialog is shown, and it reports back through handleRegistFailed.
                if(mEricUser == null) runOnUiThread {
                    val dialog = RegisterFailedDialogFragment()
                    val fm = this@ConfirmActivity.supportFragmentManager
                    dialog.isCancelable = false
                    dialog.show(fm, "RegisterFailedDialogFragment")
                    Toast.makeText(this@ConfirmActivity, "Error Occurred, please inform to MIS", Toast.LENGTH_LONG).show()
                } else {
                    saveQBID(mEricUser.id)
                }
            }
        })
    }

    private fun saveQBID(qbId: Int) {

        // The new Eric user id is sent as the QuickBloxID query value of a PUT request. Only a
        // successful response continues to the profile screen.
        val url = YAMANIAPI + "/api/Employee/SaveQBID?QuickBloxID=" + qbId
        val request = urlRequestBuilderForPut(url)

        this.client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                handleNoResponse()
            }

            override fun onResponse(call: Call, response: Response) {
                val success = response.isSuccessful
                // The body is consumed, but only the success flag taken before this line decides
                // what happens next.
                getResponseBodyString(response)

                if (success) {
                    goToUserProfile()
                } else {
                    runOnUiThread {
                        Toast.makeText(this@ConfirmActivity, "Error Occurred, please inform to MIS", Toast.LENGTH_LONG).show()
                    }
                }
            }

        })
    }


    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches while the spinner runs.
     * endRotationProgress clears it so the screen responds again.
     */
    fun startRotationProgress() {
        this.confirm_rotateloading.start()
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun endRotationProgress() {
        confirm_rotateloading.stop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun loginToEricApi() {

        val loginUrl = API_BASE_URL + "/login"

        // Logs in with the Eric user's email, using the username prefixed with "00" as the second
        // credential.
        val requestBuilder = urlRequestBuilderForLoginPost(loginUrl, ericUser.email, "00" + ericUser.username)

        this.client.newCall(requestBuilder).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                errorHandlingForEricApi()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBodyString: String = getResponseBodyString(response)

                val gson = GsonBuilder().create()
                try {
                    // Gson returns null for an empty body, so a missing body and a missing user_id
                    // both lead to the error path.
                    val authObj: EricAuth? = gson.fromJson(responseBodyString, EricAuth::class.java)
                    Log.d(TAG, authObj.toString())

                    if (authObj != null && authObj.user_id.isNotEmpty()) {
                        accessToken = authObj.access_token
                        fetchEricUser(accessToken)
                    } else {
                        errorHandlingForEricApi()
                    }

                } catch (e: JsonParseException) {
                    errorHandlingForEricApi()
                }
            }

        })

    }

    /**
     * Fetches the signed-in user from /me with the new access token, then chains straight into
     * fetchEricAllUsers.
     */
    private fun fetchEricUser(token: String) {
        val userMeAccessPoint: String = API_BASE_URL + "/me"


        val request = urlRequestBuilderForEricApi(userMeAccessPoint, token)


        client.newCall(request).enqueue(object : Callback {

            override fun onResponse(call: Call, response: Response) {

                val responseBodyString: String = getResponseBodyString(response)
                val gsonBuilder = GsonBuilder().create()

                try {
                    val userObj = gsonBuilder.fromJson(responseBodyString, EricUser::class.java)
                    currentEricUser = userObj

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
     * Every failure in the Eric login chain ends here: the spinner stops, the touch block is
     * lifted, and a short toast appears.
     */
    private fun errorHandlingForEricApi() {
        runOnUiThread {
            endRotationProgress()
            Toast.makeText(this, "Can't login into DB", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Requires evsavikToken, currentUser, currentEricUser and accessToken to be set already. Each
     * lateinit field is filled by an earlier step in the chain.
     */
    private fun goToMainSectionWithUserAndToken() {
        runOnUiThread {
            endRotationProgress()
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("token_from_sever", evsavikToken)
            intent.putExtra("current_user", currentUser)

            intent.putExtra(ERIC_USER, currentEricUser)
            intent.putExtra(ACCESS_TOKEN, accessToken)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

            startActivity(intent)
            finish()

        }
    }

    private fun fetchEricAllUsers() {
        val userMeAccessPoint: String = API_BASE_URL + "/users"


        val request = urlRequestBuilderForEricApi(userMeAccessPoint, accessToken)


        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                errorHandlingForEricApi()
            }

            override fun onResponse(call: Call, response: Response) {

                val responseBodyString: String = getResponseBodyString(response)
                val gsonBuilder = GsonBuilder().create()


                try {
                    // Every returned user is stored in EricUsersHolder. An empty array still leads
                    // on to MainActivity.
                    val listUserObj = gsonBuilder.fromJson(responseBodyString, Array<EricUser>::class.java).toList()

                    if (listUserObj.isNotEmpty()) {

                        for (ericUser in listUserObj) {
                            EricUsersHolder.putUser(ericUser)
                        }
                    }
                    goToMainSectionWithUserAndToken()
                } catch (e: JsonParseException) {
                    // A parse failure only stops the spinner, and the user stays on this screen.
                    runOnUiThread { endRotationProgress() }
                    e.printStackTrace()
                }


            }

        })
    }


}
