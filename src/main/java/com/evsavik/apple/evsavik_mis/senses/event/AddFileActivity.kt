/*
 * Lists the files attached to a task, project or meeting and lets the user add files through the
 * file picker or remove them; "done" returns the whole list as an ArrayList of FilePrepareUpload
 * under FILE_TRANSITION with RESULT_OK. Back and up return nothing, so the caller keeps its list.
 * In read-only mode the add and done buttons are hidden and a tap on a file already on the server
 * opens its url.
 */
package com.evsavik.apple.evsavik_mis.senses.event

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.nbsp.materialfilepicker.MaterialFilePicker
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.FILE_TRANSITION
import com.evsavik.apple.evsavik_mis.extension.FilePrepareUpload
import com.evsavik.apple.evsavik_mis.extension.READ_ONLY
import com.evsavik.apple.evsavik_mis.model.AddFileRow
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import java.io.File

class AddFileActivity : BasicActivity() {

    companion object {
        /**
         * The caller's current list is shown first; its onActivityResult gets the edited list.
         */
        fun startForResult(activity: Activity, code: Int, files: MutableList<FilePrepareUpload>, isReadOnly: Boolean = false) {
            val intent = Intent(activity, AddFileActivity::class.java)
            intent.putExtra(FILE_TRANSITION, ArrayList(files))
            intent.putExtra(READ_ONLY, isReadOnly)
            activity.startActivityForResult(intent, code)
        }

        /**
         * Form used by the meeting screens: editable true is the default editing mode.
         */
        fun startForResult(editable: Boolean, activity: Activity, code: Int, files: MutableList<FilePrepareUpload>) {
            startForResult(activity, code, files, !editable)
        }
    }

    private val REQ_PICK_FILE = 1501
    private var files = mutableListOf<FilePrepareUpload>()
    private var isReadOnly = false
    private val groupAdapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_file_choose)
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra(FILE_TRANSITION) as? ArrayList<FilePrepareUpload>)?.let { files = it.toMutableList() }
        isReadOnly = intent.getBooleanExtra(READ_ONLY, false)
        initialAppBar()
        initialUi()
        showFiles()
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0.0F
        findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)?.text = resources.getString(R.string.add_file_title)
    }

    private fun initialUi() {
        findViewById<RecyclerView>(R.id.add_file_recyclerview).apply {
            layoutManager = LinearLayoutManager(this@AddFileActivity)
            adapter = groupAdapter
        }
        val addTv = findViewById<TextView>(R.id.add_file_add_tv)
        val doneBtn = findViewById<Button>(R.id.add_file_done_btn)
        if (isReadOnly) {
            addTv.visibility = View.GONE
            doneBtn.visibility = View.GONE
        }
        addTv.setOnClickListener {
            MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(REQ_PICK_FILE)
                .start()
        }
        doneBtn.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra(FILE_TRANSITION, ArrayList(files)))
            finish()
        }
        // Read-only: a file already on the server opens in a viewer. Editing: a tap asks to remove it.
        groupAdapter.setOnItemClickListener { item, _ ->
            val row = item as AddFileRow
            if (isReadOnly) {
                if (row.url.isNotEmpty()) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(row.url)))
            } else {
                AlertDialog.Builder(this)
                    .setMessage(resources.getString(R.string.add_file_remove, row.fileName))
                    .setPositiveButton(R.string.dialog_confirm) { _, _ ->
                        files.removeAll { it.filename == row.fileName && it.url == row.url && it.file == row.file }
                        showFiles()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }

    private fun showFiles() {
        groupAdapter.clear()
        files.forEach { groupAdapter.add(AddFileRow(it.filename, it.file, it.url)) }
        findViewById<TextView>(R.id.add_file_empty_tv).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_PICK_FILE && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(FilePickerActivity.RESULT_FILE_PATH)?.let { path ->
                val file = File(path)
                val picked = FilePrepareUpload(file, file.name)
                if (!files.contains(picked)) files.add(picked)
                showFiles()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
