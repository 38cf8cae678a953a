/*
 * Acts as the base OkHttp callback that turns each outcome into one of two calls. A 200 response
 * body parsed by Gson into classOfT goes to onSuccess, and anything else goes to onError with
 * either the Response or the exception. Both paths log the request URL.
 */
package com.evsavik.apple.evsavik_mis.api

import android.util.Log
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

abstract class HttpApiEcho<Body>(private val classOfT: Class<Body>) : Callback {

    private val logTag = "Http APi Echo"

    override fun onResponse(call: Call, response: Response) {
        var log: String
        try {
            // A null body throws here and is reported through onError with the exception.
            val body = response.body?.string()!!
            // Only exactly 200 is parsed; a 201, for example, goes to onError with the Response.
            if (response.code == 200) {
                val jsonGson = GsonBuilder().setPrettyPrinting().create()
                val data = jsonGson.fromJson(body, classOfT)
                onSuccess(data)
                // The log shows the parsed object serialized again, so JSON fields that Gson did
                // not map are missing from it.
                log = "${call.request().url}\n${jsonGson.toJson(data)}\n"
            } else {
                onError(call, response)
                log = "${call.request().url}\n$body\n"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            log = "${call.request().url}\n$e\n"
            onError(call, e)
        }
        Log.i(logTag, log)
    }

    override fun onFailure(call: Call, e: IOException) {
        // The logged code comes from running the call again synchronously, or is "null" when that
        // throws.
        val code = try {
            call.execute().code.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "null"
        }
        Log.i(logTag, "${call.request().url}\ncode:${code}，$e\n")
        onError(call, e)
    }

    abstract fun onSuccess(body: Body)
    abstract fun onError(call: Call, error: Any)
}
