/*
 * Sends each API call to one of two servers along the same path: build an HttpApiBullet for the
 * server and endpoint, add the header with setupHeader, add parameters, turn it into a request,
 * and enqueue it on that server's client with a typed echo that parses the reply. The calls return
 * at once, and results arrive only in the callback. The shared flag IS_FORMAL_API selects formal
 * or test mode. login is the only code here that changes it, and only to false, so once a test
 * password is used the object stays in test mode for the rest of the process.
 */
package com.evsavik.apple.evsavik_mis.api

import android.app.Activity
import com.google.firebase.crashlytics.internal.network.HttpMethod
import com.evsavik.apple.evsavik_mis.enums.DialogType
import okhttp3.FormBody

object HttpApiGun {

    /**
     * 密碼最後一段為test(以.分隔)登入時切換為測試API
     * */
    var IS_FORMAL_API = true

    /**
     * Follows the current flag on every read, e.g. "TestApi" once login has seen a test password.
     */
    val apiToken : String
        get() = if(IS_FORMAL_API) "FormalApi：" else "TestApi"

    fun login(activity: Activity, account: String, password: String){
        // The last dot-separated piece decides the mode: "abc.test" gives "test", and a password
        // with no dot is its own last piece, so the password "test" also counts.
        val head = password.split(".").last()
        // Nothing sets the flag back to true, so a later formal login in the same process keeps
        // test mode.
        if(head == "test") IS_FORMAL_API = false

        // In formal mode the password is kept as given; in test mode it is replaced by "dev" plus
        // the account, e.g. account u01 gives "devu01".
        val convened = when(IS_FORMAL_API){
            true -> password
            false -> "dev$account"
        }



    }

    /**
     * Asks for the company list with only returnJSON set, and hands the reply to the
     * CompanyListEcho callback.
     */
    fun downloadCompanies(callback: CompanyListEcho) {
        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Employee/GetCompanyList")
            .setupHeader()
            .putUrlParam("returnJSON", "true")
            .request()
        // enqueue is asynchronous, so this returns before the reply arrives, and the callback runs
        // on an OkHttp worker thread rather than the UI thread.
        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callback)
    }

    /**
     * departmentLevel is sent as its decimal text, e.g. 2 becomes "2".
     */
    fun downloadDepartments(companyName: String, departmentLevel: Int, callback: DepartmentListEcho) {

        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Employee/GetDeptList")
            .setupHeader()
            .putUrlParam("company", companyName)
            .putUrlParam("DeptLevel", departmentLevel.toString())
            .putUrlParam("returnJSON", true.toString())
            .request()
        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callback)
    }

    /**
     * Filters employees by company, department and keyword. IncludeSelf and DeptLevel are always
     * sent as "1", whatever the caller passes.
     */
    fun downloadEmployees(companyName: String, departmentName: String, keyword: String, callback: QbEmployeeListEcho){
        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Employee/GetList")
            .setupHeader()
            .putUrlParam("company", companyName)
            .putUrlParam("Dept", departmentName)
            .putUrlParam("Keyword", keyword)
            .putUrlParam("IncludeSelf", "1")
            .putUrlParam("DeptLevel", "1")
            .putUrlParam("returnJSON", true.toString())
            .request()
        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callback)
    }

    /**
     * Fetches one job by its JI_ID, and the echo parses the reply as an array of JobData.
     */
    fun downloadJobData(jobId: String, callBack: JobListEcho){

        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Job/GetJobData")
            .setupHeader()
            .putUrlParam("JI_ID", jobId)
            .putUrlParam("returnJSON", true.toString())
            .request()

        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callBack)
    }

    /**
     * 查詢專案關聯的工單資料
     * */
    fun downloadProjectJobDataList(projectId: String, dataStatus: String, callBack: ProjectJobListEcho){

        // dataStatus is passed through untouched, so its allowed values are whatever the server
        // accepts.
        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Job/GetProj_JobData")
            .setupHeader()
            .putUrlParam("Proj_ID", projectId)
            .putUrlParam("DataStatus", dataStatus)
            .putUrlParam("returnJSON", true.toString())
            .request()

        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callBack)
    }

    fun downloadMeetingData(meetingId: String, callback: MeetingDataListEcho){
        // This call and downloadMeetingRecord share the MRB_ID key but hit different endpoints and
        // parse into different arrays.
        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Meeting/GetMeetingData")
            .setupHeader()
            .putUrlParam("MRB_ID", meetingId)
            .putUrlParam("returnJSON", true.toString())
            .request()

        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callback)
    }

    /**
     * 提供Meeting的會議紀錄
     * */
    fun downloadMeetingRecord(meetingId: String, callback: MeetingRecordListEcho){
        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Meeting/GetRecord")
            .setupHeader()
            .putUrlParam("MRB_ID", meetingId)
            .putUrlParam("returnJSON", true.toString())
            .request()

        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callback)
    }

    /**
     *  上傳與會人員狀態與會議紀錄
     * */
    fun uploadMeetingRecord(
        mrbId: String,
        mrbRid: String,
        confereeAbsent: String,
        tempConferee: String,
        newLineMeetingContext: String,
        saveStatus: String,
        callback: StringEcho
    ) {
        // Posted as a form, yet all six fields go through putUrlParam rather than putBody, unlike
        // createDialogs; the form builder passed here starts empty.
        val request = HttpApiBullet(HttpAPiServer.Evsavik, HttpMethod.POST, "Meeting/SaveRecordData")
            .setupHeader()
            .putUrlParam("MRB_ID", mrbId)
            .putUrlParam("MRB_RID", mrbRid)
            .putUrlParam("Conferee_Absent", confereeAbsent)
            .putUrlParam("Temp_Conferee", tempConferee)
            .putUrlParam("MeetingContext", newLineMeetingContext)
            .putUrlParam("SaveStatus", saveStatus)
            .buildBody(FormBody.Builder())
            .request()

        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callback)
    }

    fun createFakeAccount(callback: StringEcho){

        // A plain GET with no parameters beyond what setupHeader adds, and the reply is read as a
        // string.
        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Employee/GetFakeAccount")
            .setupHeader()
            .request()
        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callback)
    }

    /**
     *  下載聊天室列表
     * */
    fun downloadDialogs(callback: DialogListEcho) {
        // This goes to the Eric server, not Evsavik, so it uses that server's client.
        val request = HttpApiBullet(HttpAPiServer.Eric, "dialogs")
            .setupHeader()
            .request()

        HttpAPiServer.Eric.httpClient().newCall(request).enqueue(callback)
    }

    /**
     * @param dialogName 群組名稱
     * @param type 群組型態 DialogType
     * @param memberAccounts 成員帳號，以逗號串接後送出
     * */
    fun createDialogs(dialogName: String, type: DialogType, memberAccounts: List<String>, callback: DialogEcho) {

        // Joins the accounts with a comma after each one, so ["a","b"] gives "a,b," with a
        // trailing comma. An empty list throws IndexOutOfBoundsException at memberAccounts[0].
        val builder = StringBuilder(memberAccounts[0]).append(",")
        if(memberAccounts.size>1) for (i in 1 until memberAccounts.size) builder.append(memberAccounts[i]).append(",")

        // Unlike the Evsavik POST above, these fields go through putBody into the form, and type
        // is sent as the DialogType's typeCode.
        val request = HttpApiBullet(HttpAPiServer.Eric, HttpMethod.POST, "dialogs")
            .setupHeader()
            .putBody("name", dialogName)
            .putBody("type", type.typeCode)
            .putBody("occupants_ids", builder)
            .buildBody(FormBody.Builder())
            .request()

        HttpAPiServer.Eric.httpClient().newCall(request).enqueue(callback)
    }

    fun downloadAppCurrentVision(callback: StringEcho){
        // The only call here without setupHeader, so it sends just OSType=android, and the version
        // text reaches the callback as a string.
        val request = HttpApiBullet(HttpAPiServer.Evsavik, "Login/GetVersion")
            .putUrlParam("OSType", "android")
            .request()
        HttpAPiServer.Evsavik.httpClient().newCall(request).enqueue(callback)
    }
}
