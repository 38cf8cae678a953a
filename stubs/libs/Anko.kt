// Stand-in for Anko commons (org.jetbrains.anko), the members the app calls: doAsync runs its task
// on a background thread and prints what it throws; uiThread posts to the main looper while the
// receiver is still alive; alert(Appcompat, ...) with yesButton; toast, longToast, downloadManager.
// Appcompat is in AnkoAppcompat.kt, View.onClick in AnkoCoroutines.kt (other packages).
package org.jetbrains.anko

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val ankoExecutor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return ankoExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref)
    else Handler(Looper.getMainLooper()).post { weakRef.get()?.let(f) }
    return true
}

abstract class AlertBuilder<out D : DialogInterface>(val ctx: Context) {
    var title: CharSequence? = null
    var message: CharSequence? = null

    abstract fun positiveButton(buttonText: CharSequence, onClicked: (DialogInterface) -> Unit)

    abstract fun show(): D
}

typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

fun <D : DialogInterface> Context.alert(
    factory: AlertBuilderFactory<D>,
    message: String,
    title: String? = null,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D> = factory(this).apply {
    this.title = title
    this.message = message
    init?.invoke(this)
}

fun AlertBuilder<*>.yesButton(handler: (DialogInterface) -> Unit) =
    positiveButton(ctx.getString(android.R.string.ok), handler)

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.longToast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

val Context.downloadManager: DownloadManager
    get() = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
