/*
 * Builds one OkHttp Request in steps for a given HttpAPiServer. setupHeader adds a bearer token,
 * putUrlParam extends the query string, putBody collects fields that buildBody turns into a form
 * or multipart body, and request fixes the URL and method. Each step returns the same object for
 * chaining and also writes to log buffers, so request logs everything gathered, with the token
 * masked.
 */
package com.evsavik.apple.evsavik_mis.api

import android.net.Uri
import android.util.Log
import com.google.firebase.crashlytics.internal.network.HttpMethod
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

class HttpApiBullet(
    private val httpAPiServer: HttpAPiServer,
    private val httpMethod: HttpMethod,
    subUrl: String
) {
    private val urlBuilder = StringBuilder(httpAPiServer.rootUrl + subUrl)
    private val urlParamLogBuilder = StringBuilder()
    private val headerLogBuilder = StringBuilder("\tHeaders\n")
    private val bodyLogBuilder = StringBuilder()
    private val requestBuilder = Request.Builder()
    private var requestBody: RequestBody? = null
    /**
     * Keeps insertion order, and a repeated key keeps only its last value even though the body log
     * lists both entries.
     */
    private val requestBodyMap = mutableMapOf<String, String>()

    constructor(
        httpAPiServer: HttpAPiServer,
        subUrl: String
    ) : this(httpAPiServer, HttpMethod.GET, subUrl)

    fun setupHeader(): HttpApiBullet {
        val authorization: String
        when (httpAPiServer) {
            HttpAPiServer.Evsavik -> {
                // Double quotes are stripped from the whole value, so a token stored as "abc" with
                // quotes becomes Bearer abc.
                authorization = "Bearer ${MainActivity.evsavikToken}".replace("\"", "")
                headerLogBuilder.append("\t\tAuthorization: Bearer ****\n")
            }
            HttpAPiServer.Eric -> {
                authorization = "Bearer ${MainActivity.ericToken}".replace("\"", "")
                headerLogBuilder.append("\t\tAuthorization: Bearer ****\n")
            }
        }

        val headers = Headers.Builder()
            .add("Authorization", authorization)
            .build()
        // headers replaces any headers set earlier on this builder, so only Authorization is sent.
        requestBuilder.headers(headers)
        return this
    }

    fun putUrlParam(key: String, value: String): HttpApiBullet {
        if (!urlParamLogBuilder.contains("Url Param")) urlParamLogBuilder.appendLine("\tUrl Param")
        urlParamLogBuilder.append("\t\t$key: $value\n")

        // The first parameter follows "?" and later ones are joined with "&"; values are
        // URL-encoded before they are appended.
        if (!urlBuilder.contains("?")) urlBuilder.append("?")
        val param = "$key=${Uri.encode(value)}"
        // Example: putUrlParam("a", "x y") then putUrlParam("b", "1") gives
        // rootUrl+subUrl?a=x%20y&b=1, with keys appended as given.
        if (urlBuilder.last() == '?') urlBuilder.append(param)
        else urlBuilder.append("&$param")
        return this
    }

    fun putBody(key: String, value: Any): HttpApiBullet {
        if (!bodyLogBuilder.contains("Body")) bodyLogBuilder.appendLine("\tBody")
        bodyLogBuilder.append("\t\t$key: $value\n")
        requestBodyMap[key] = value.toString()
        return this
    }

    /**
     * Copies only the fields put so far, so a later putBody does not reach the body. A builder of
     * any other type leaves requestBody unset.
     */
    fun buildBody(bodyBuilder: Any): HttpApiBullet {
        if (bodyBuilder is FormBody.Builder) {
            for ((key, value) in requestBodyMap) bodyBuilder.add(key, value)
            requestBody = bodyBuilder.build()
        } else if (bodyBuilder is MultipartBody.Builder) {
            for ((key, value) in requestBodyMap) bodyBuilder.addFormDataPart(key, value)
            requestBody = bodyBuilder.build()
        }
        return this
    }

    fun request(): Request {
        requestBuilder.url("$urlBuilder")
        when (httpMethod) {
            HttpMethod.GET -> requestBuilder.get()
            // POST, PUT and DELETE read requestBody with !!, so buildBody must run before request
            // for these methods.
            HttpMethod.POST -> requestBuilder.post(requestBody!!)
            HttpMethod.PUT -> requestBuilder.put(requestBody!!)
            HttpMethod.DELETE -> requestBuilder.delete(requestBody!!)
        }
        Log.i(
            "Http APi Request",
            "$urlBuilder\n$urlParamLogBuilder\n$headerLogBuilder\n$bodyLogBuilder"
        )
        return requestBuilder.build()
    }
}
