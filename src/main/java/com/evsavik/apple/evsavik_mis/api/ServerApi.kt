/*
 * Holds the base addresses for both servers and the helpers used by calls that build URLs by hand:
 * the auth header, failure toasts, OkHttp clients, file upload and the KPI stage download. The
 * base addresses are lazy and read IS_FORMAL_API only once, on first access, so a test login must
 * happen before anything reads them. After that they no longer follow the flag, while
 * getEvsavikHttpClient reads it on every call.
 */
package com.evsavik.apple.evsavik_mis.api

import android.app.Activity
import android.widget.Toast
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.uploadFilesRequest
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import okhttp3.Call
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

val ERIC_DEV = "https://messaging-test.example/api"
val ERIC_PRODUCTION = "https://messaging.example/api"
val TEST_SERVER = "https://mis.example:8024"
val EVSAVIK_SERVER = "https://mis.example"

/** A fixed address the code names, unless the setting (system property) evsavik.fixedAddress points it elsewhere. */
fun fixedAddress(address: String): String = System.getProperty("evsavik.fixedAddress") ?: address

// 依首次取用時的IS_FORMAL_API決定正式或測試伺服器
val YAMANIAPI: String by lazy { if (HttpApiGun.IS_FORMAL_API) EVSAVIK_SERVER else TEST_SERVER }
/**
 * Gives Java callers a static yamaniApi() that returns the same value, fixed on first read.
 */
@JvmName("yamaniApi") fun getYAMANIAPI() = YAMANIAPI

/**
 * Also fixed on first read: ERIC_PRODUCTION in formal mode, ERIC_DEV otherwise.
 */
val API_BASE_URL: String by lazy { if (HttpApiGun.IS_FORMAL_API) ERIC_PRODUCTION else ERIC_DEV }

object ServerApi {

    fun getHeaders(): Headers {
        // All double quotes are stripped, so a token stored with surrounding quotes still yields
        // Bearer abc.
        val strToken = "Bearer ${MainActivity.evsavikToken}".replace("\"", "")
        return Headers.Builder()
            .add("Authorization", strToken).build()
    }

    /**
     * Prints the trace, picks a message text, and delegates to the string overload so both paths
     * show the same toast.
     */
    fun handleApiFailure(activity: Activity, httpCode: Int, e: Exception) {
        e.printStackTrace()
        // A null or empty message falls back to localizedMessage, then to the exception's own text.
        val errorText = e.message.takeUnless { it.isNullOrEmpty() } ?: e.localizedMessage ?: e.toString()
        handleApiFailure(activity, httpCode, errorText)
    }

    fun handleApiFailure(activity: Activity, httpCode: Int, errorText: String) {

        val showError = "與伺服器連線失敗\n${ errorText }"

        // The match is a case-sensitive substring check, so only text containing lowercase
        // "timeout" gets the timeout message.
        val toastMessage = when {
            errorText.contains("timeout") -> "網路連線逾時，請重新操作"
            else -> showError
        }

        // A Toast must be shown on the UI thread, and posting here lets OkHttp callback threads
        // call this method directly.
        activity.runOnUiThread {
            Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each read builds a new client through its getter; nothing is cached.
     */
    val ericHttpClient: OkHttpClient @JvmName("ericHttpClient") get() = getEricHttpClient()
    val evsavikHttpClient: OkHttpClient @JvmName("evsavikHttpClient") get() = getEvsavikHttpClient()

    fun getEricHttpClient(): OkHttpClient {
        return OkHttpClient()
            .newBuilder()
            .let {
                // Only COMPATIBLE_TLS is allowed, so plain HTTP connections are refused.
                val specs = listOf(ConnectionSpec.COMPATIBLE_TLS)
                it.connectionSpecs(specs)
            }
            .build()
    }

    fun getEvsavikHttpClient(): OkHttpClient {
        return OkHttpClient()
            .newBuilder()
            .let {
                // Test mode keeps OkHttp's default connection specs, and both modes use 10-second
                // connect and read timeouts.
                if (HttpApiGun.IS_FORMAL_API) {
                    val specs = listOf(ConnectionSpec.COMPATIBLE_TLS)
                    it.connectionSpecs(specs)
                }
                // The if block yields Unit, so the builder must be returned explicitly for the
                // chain to continue.
                it
            }
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build()
    }

    fun uploadFile(
        fileType: FileType,
        id: String,
        files: List<FilePrepareUpload>
    ): Call {

        // Values are inserted as-is, not URL-encoded, so id and the type codes must already be
        // valid in a query string.
        val url =  "${YAMANIAPI}/api/Job/SaveFile?FileType1=${fileType.type1}&FileType2=${fileType.type2}&Ref_ID=${id}"
        println(url)
        val request: Request = uploadFilesRequest(url, files)

        // The Call is returned unstarted, so the caller chooses whether to execute or enqueue it.
        return getEvsavikHttpClient().newCall(request)
    }

    fun checkUploadFileSuccess(activity: Activity, code: Int, fileName: String): Boolean {

        // Only 200 counts as success; any other code, 201 included, shows the file-size and
        // name-length toast and returns false.
        if (code != HttpURLConnection.HTTP_OK) {
            val alreadyUploadedFiles = "${fileName}上傳失敗\n請檢查檔案名稱字數(含副檔名)是否超過50字\n或檔案大小超過10MB"
            activity.runOnUiThread {
                Toast.makeText(activity, alreadyUploadedFiles, Toast.LENGTH_LONG).show()
            }
            return false
        }
        return true
    }

    fun downloadKpiStage(year: String, department: String, callBack: KpiStagesEcho){

        // As in uploadFile, year and department go into the query string without encoding.
        val url = "${YAMANIAPI}/api/KPI/GetKPI_Stage" +
                "?DataYear=${year}" +
                "&Dept=${department}" +
                "&returnJSON=true"

        val request: Request = urlGetRequestBuilder(url)
        ServerApi.getEvsavikHttpClient().newCall(request).enqueue(callBack)
    }
}
