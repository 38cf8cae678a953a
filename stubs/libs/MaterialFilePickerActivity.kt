// Stand-in for MaterialFilePicker's FilePickerActivity (com.nbsp.materialfilepicker.ui): instead
// of browsing the device's storage it writes a small one-page PDF into the app's cache and returns
// RESULT_OK with the file's plain path in RESULT_FILE_PATH.
package com.nbsp.materialfilepicker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.io.File

class FilePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(cacheDir, "picked.pdf")
        file.writeText("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
            "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n" +
            "xref\n0 4\n0000000000 65535 f \n0000000009 00000 n \n0000000052 00000 n \n0000000101 00000 n \n" +
            "trailer<</Size 4/Root 1 0 R>>\nstartxref\n164\n%%EOF\n")
        setResult(RESULT_OK, Intent().putExtra(RESULT_FILE_PATH, file.path))
        finish()
    }

    companion object {
        const val RESULT_FILE_PATH = "result_file_path"
    }
}
