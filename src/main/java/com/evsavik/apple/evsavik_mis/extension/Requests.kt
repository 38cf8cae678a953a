/*
 * Builds OkHttp requests for two backends. EVSAVIK requests carry every parameter in the URL, use
 * ServerApi's headers and send an empty body when POST or PUT needs one. Eric chat requests take
 * the caller's token as a Bearer header and send form fields or single-file multipart bodies. The
 * rest reads response bodies, exposes the client's dispatcher and checks connectivity. The
 * @JvmName wrappers give Java callers plain static functions whose names end in "Of".
 */
package com.evsavik.apple.evsavik_mis.extension

import android.content.Context
import android.net.ConnectivityManager
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File

val MEDIA_TYPE_JPG = "image/jpeg".toMediaType()
/**
 * Every file part built here is sent as application/octet-stream, whatever the file's real type.
 */
private val MEDIA_TYPE_FILE = "application/octet-stream".toMediaType()

// EVSAVIK backend: every parameter travels in the URL; the header is ServerApi's Bearer token.
private fun evsavik(url: String) = Request.Builder().url(url).headers(ServerApi.getHeaders())
/**
 * OkHttp requires a body for POST and PUT, so these requests send a zero-length body with no
 * content type.
 */
private fun emptyBody() = "".toRequestBody(null)

fun String.urlGetRequestBuilder(): Request = evsavik(this).get().build()
@JvmName("urlGetRequestBuilderOf") fun urlGetRequestBuilder(pathUrl: String) = pathUrl.urlGetRequestBuilder()
/**
 * A POST whose parameters live only in the URL.
 */
fun String.urlRequestBuilderForPost(): Request = evsavik(this).post(emptyBody()).build()
@JvmName("urlRequestBuilderForPostOf") fun urlRequestBuilderForPost(url: String) = url.urlRequestBuilderForPost()
fun urlRequestBuilderForPut(url: String): Request = evsavik(url).put(emptyBody()).build()
/**
 * Builds the same request as urlRequestBuilderForPost.
 */
fun urlGetRequestForDefaultPost(url: String): Request = evsavik(url).post(emptyBody()).build()

/** Multipart POST with one "file" part for each entry that holds a file. */
fun uploadFilesRequest(url: String, files: List<FilePrepareUpload>): Request {
    // FORM makes the body multipart/form-data.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
    // Entries whose file is null are skipped. An empty filename falls back to the file's own name,
    // so filename "" with report.pdf uploads as report.pdf.
    files.forEach { f ->
        f.file?.let { body.addFormDataPart("file", f.filename.ifEmpty { it.name }, it.asRequestBody(MEDIA_TYPE_FILE)) }
    }
    // An empty multipart body cannot be built, so a list without files sends one empty field.
    if (files.none { it.file != null }) body.addFormDataPart("file", "")
    // The multipart body is built here, after all parts have been added.
    return evsavik(url).post(body.build()).build()
}

// Eric chat API: the caller hands over the token; bodies are form fields named as the server reads them.
private fun eric(url: String, token: String) =
    Request.Builder().url(url).header("Authorization", "Bearer $token".replace("\"", ""))

/**
 * Each value goes through toString, so a type of 2 is sent as "2"; fields keep the order in which
 * they are passed.
 */
private fun form(vararg fields: Pair<String, Any>) =
    FormBody.Builder().apply { fields.forEach { add(it.first, it.second.toString()) } }.build()

/**
 * The same four fields serve both user creation (POST) and user update (PUT).
 */
private fun userForm(user: EricUser) =
    form("name" to user.name, "email" to user.email, "username" to user.username, "original_id" to user.original_id)

/**
 * A single-part multipart body; the part name is chosen by the caller and the filename is the
 * file's own name.
 */
private fun fileBody(name: String, file: File): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
    .addFormDataPart(name, file.name, file.asRequestBody(MEDIA_TYPE_FILE)).build()

/**
 * Unlike the other Eric requests, this one has no Authorization header; the credentials travel as
 * form fields.
 */
fun urlRequestBuilderForLoginPost(url: String, email: String, password: String): Request =
    Request.Builder().url(url).post(form("email" to email, "password" to password)).build()

fun urlRequestBuilderForEricApi(url: String, token: String): Request = eric(url, token).get().build()
fun urlRequestBuilderForEricApiPut(url: String, token: String): Request = eric(url, token).put(emptyBody()).build()
/**
 * A DELETE with no body.
 */
fun urlRequestBuilderForEricApiDelete(url: String, token: String): Request = eric(url, token).delete().build()

/**
 * userIDs is sent as one occupants_ids string, exactly as given.
 */
fun urlRequestBuilderForEricApiPost(url: String, token: String, name: String, type: Int, userIDs: String): Request =
    eric(url, token).post(form("name" to name, "type" to type, "occupants_ids" to userIDs)).build()

fun urlRequestBuilderForEricApiPostCreateNewUser(url: String, token: String, user: EricUser): Request =
    eric(url, token).post(userForm(user)).build()

fun urlRequestBuilderForEricApiPutUpdateUser(url: String, token: String, user: EricUser): Request =
    eric(url, token).put(userForm(user)).build()

/** Null when the file cannot be read. */
fun urlRequestBuilderForEricApiPostFile(url: String, token: String, file: File): Request? =
    if (file.canRead()) eric(url, token).post(fileBody("file", file)).build() else null

/**
 * type is sent as its decimal text next to the message body.
 */
fun urlRequestBuilderForEricApiPostMessage(url: String, token: String, body: String, type: Int): Request =
    eric(url, token).post(form("body" to body, "type" to type)).build()

/**
 * Like a plain message, but with parent_id naming the message being replied to.
 */
fun urlRequestBuilderForEricApiPostReplyMessage(url: String, token: String, body: String, parentId: Int, type: Int): Request =
    eric(url, token).post(form("body" to body, "parent_id" to parentId, "type" to type)).build()

fun urlRequestBuilderForEricApiPostUpdateDialogForName(url: String, token: String, name: String): Request =
    eric(url, token).post(form("name" to name)).build()

/** members is the full comma-joined occupant id list that replaces the current one. */
fun urlRequestBuilderForEricApiPostUpdateDialogForMembers(url: String, token: String, members: String): Request =
    eric(url, token).post(form("occupants_ids" to members)).build()

/**
 * Uses the part name "photo", where file uploads use "file".
 */
fun urlRequestBuilderForEricApiPostUpdateDialogForAvatar(url: String, token: String, file: File): Request =
    eric(url, token).post(fileBody("photo", file)).build()

/**
 * Both id lists are sent as strings, exactly as given.
 */
fun urlRequestBuilderForEricApiTransferPost(url: String, token: String, userIds: String, dialogIds: String): Request =
    eric(url, token).post(form("user_ids" to userIds, "dialog_ids" to dialogIds)).build()

/** The body text; a response without a body gives "". The body can be read once. */
fun Response.getResponseBodyString(): String = body?.string() ?: ""
/**
 * Same as the extension, callable from Java.
 */
@JvmName("getResponseBodyStringOf") fun getResponseBodyString(response: Response) = response.getResponseBodyString()

/**
 * The dispatcher is the client's own instance, through which queued and running calls can be
 * counted or cancelled.
 */
fun OkHttpClient.getClientDispatcher(): Dispatcher = dispatcher
@JvmName("getClientDispatcherOf") fun getClientDispatcher(client: OkHttpClient) = client.getClientDispatcher()

/**
 * activeNetworkInfo is deprecated, so the warning is suppressed. With no active network the safe
 * call yields null and the result is false.
 */
@Suppress("DEPRECATION")
fun Context.isOnline(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
/**
 * Same as the extension, callable from Java.
 */
@JvmName("isOnlineOf") fun isOnline(context: Context) = context.isOnline()
