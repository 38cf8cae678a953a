/*
 * Lets the user pick a file, preview it in a PDF viewer and upload it into a chat dialog, then
 * hands the resulting chat message back to the calling screen as the activity result. onCreate
 * takes the target EricDialog from the intent and copies the current user objects from
 * MainActivity. The pickFile menu item opens the file picker, and onActivityResult previews the
 * chosen path and stores it in filePath. The upload item sends that path together with ericDialog
 * through EricChatHelper, so a file must be picked before upload has anything to send. On success
 * the activity finishes with RESULT_OK and the message. On error it shows a toast and finishes
 * without setting a result, so the caller receives the default RESULT_CANCELED.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG
import android.widget.Toast.LENGTH_SHORT
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.nbsp.materialfilepicker.MaterialFilePicker
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import com.victor.loading.rotate.RotateLoading
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.REQUREST_PDF_FILE
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import java.io.File

/*
 * Intent extra key under which ChatFileActivity receives its EricDialog.
 */

const val ERIC_DIALOG_FOR_PDF = "eric_dialog_for_pdf"

class ChatFileActivity : BasicActivity(), OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {

    private val tag = ChatFileActivity::class.java.simpleName

    /* data */
    private lateinit var ericDialog: EricDialog
    /**
     * Copied from MainActivity once in onCreate and not refreshed afterwards.
     */
    private var currentUser: Employee? = null
    private var currentEricUser: EricUser? = null

    /**
     * Page the viewer opens on; nothing in this class changes it from 0.
     */
    private var pageNumber = 0
    /**
     * Set by displayFromFile from the picked file's display name or last path segment.
     */
    private var fileName = ""
    /**
     * The empty string means no file has been picked yet; uploadFile checks for it before
     * uploading anything.
     */
    private var filePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)

        this.currentUser = MainActivity.currentEmployeeProfile
        this.currentEricUser = MainActivity.currentEricUser
        // ericDialog is assigned only when the extra is present, and uploadFile reads it later as
        // the upload target.
        this.intent?.let {
            val dialog = it.getParcelableExtra<EricDialog?>(ERIC_DIALOG_FOR_PDF);

            if (dialog != null) {
                this.ericDialog = dialog;
            }
        }
        initialAppBar()

    }

    private fun initialAppBar() {
        // DISPLAY_SHOW_CUSTOM alone replaces the standard title with the custom view set on the
        // next line, while the two calls after it keep the up arrow.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.pdf_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)  // displaying custom ActionBar
        // tvTitle belongs to the custom action bar view, so this lookup only works after
        // setCustomView has run.
        val tvTitle: AppCompatTextView = findViewById<View>(com.evsavik.apple.R.id.tvTitle) as AppCompatTextView
        tvTitle.setText(R.string.choose_file)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returning true for handled items stops further dispatch; any other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.pickFile -> {
                launchPicker()
                true
            }
            R.id.upload -> {
                uploadFile()
                true
            }
            android.R.id.home -> {
                Toast.makeText(this, "back is pressed", Toast.LENGTH_SHORT).show()
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)


        }
    }

    /**
     * The request code links this launch to the check in onActivityResult, and hidden files and
     * folders are listed too.
     */
    private fun launchPicker() {
        MaterialFilePicker()
            .withActivity(this)
            .withRequestCode(FILE_PICKER_REQUEST_CODE)
            .withHiddenFiles(true) // Show hidden files and folders
            .withTitle("Select file")
            .start()
    }

    /**
     * Only a successful result for the picker request is handled; a cancelled pick or another
     * request code leaves the state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {


            val filename =
                data!!.getStringExtra(FilePickerActivity.RESULT_FILE_PATH)

            // The picker returns a plain path, so parsing it as a Uri and taking its path gives,
            // for example, "/sdcard/a.pdf" back unchanged. The preview runs before filePath is
            // stored.
            val uri = Uri.parse(filename)
            uri.path?.let {
                displayFromFile(File(it))

                if (filename != null) {
                    filePath = filename
                    Toast.makeText(this, "Picked file: $filename", LENGTH_LONG).show()
                }
            }


        }
    }

    /**
     * Both callbacks switch to the UI thread before touching views or finishing. A successful call
     * with a null message does nothing, so the activity stays open.
     */
    private fun uploadFile() {

        if (filePath == "") {
            Toast.makeText(this, "please select an file ", LENGTH_LONG).show()
            return
        }

        val file = File(filePath)
        EricChatHelper.postFileToEricServer(
            this.ericDialog,
            file,
            object : EricEntityCallback<EricMessage> {
                override fun onSuccess(obj: EricMessage?) {
                    runOnUiThread {
                        obj?.let { returnEricMessage(it) }
                    }
                }

                override fun onError(t: Exception?) {
                    runOnUiThread {
                        t?.printStackTrace()
                        Toast.makeText(this@ChatFileActivity, "Upload file error", LENGTH_SHORT)
                            .show()
                        finish()
                    }
                }

            })

    }

    /**
     * Puts the message under the REQUREST_PDF_FILE key so the caller can read it from the result
     * intent, then closes this screen.
     */
    internal fun returnEricMessage(ericMessage: EricMessage) {
        val intent = Intent();
        intent.putExtra(REQUREST_PDF_FILE, ericMessage)
        setResult(Activity.RESULT_OK, intent);
        finish()

    }

    /**
     * Records fileName first, then loads the file into the PDFView with annotations rendered, 10
     * units of spacing between pages, a scroll handle, and this activity as the page, load and
     * error listener.
     */
    private fun displayFromFile(file: File) {
        val uri: Uri = Uri.fromFile(File(file.absolutePath))
        fileName = getFileName(uri)
        findViewById<PDFView>(com.evsavik.apple.R.id.pdfView).fromFile(file)
            .defaultPage(pageNumber)
            .onPageChange(this)
            .enableAnnotationRendering(true)
            .onLoad(this)
            .scrollHandle(DefaultScrollHandle(this))
            .spacing(10)
            .onPageError(this)
            .load()
    }

    override fun loadComplete(nbPages: Int) {

    }

    override fun onPageChanged(page: Int, pageCount: Int) {

    }

    override fun onPageError(page: Int, t: Throwable?) {

    }

    private fun getFileName(uri: Uri): String {
        var result = ""
        if (uri.scheme == "content") {
            val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
            cursor.use { cursor ->
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                }
            }
        }
        if (result == "") {
            result = uri.lastPathSegment ?: ""
        }
        return result
    }

    private fun startRotationProgress() {
        findViewById<RotateLoading>(com.evsavik.apple.R.id.upload_pdf_rotateloading).start()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

    }

    private fun endRotationProgress() {
        findViewById<RotateLoading>(com.evsavik.apple.R.id.upload_pdf_rotateloading).stop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    }

    /**
     * The extra finish makes sure the activity closes after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()


    }

    companion object {
        /**
         * Anyone can read it but only this class can set it, and onActivityResult matches it
         * against the returned request code.
         */
        var FILE_PICKER_REQUEST_CODE = 1
            private set

    }
}
