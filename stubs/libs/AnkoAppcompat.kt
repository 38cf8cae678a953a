// Stand-in for Anko's appcompat-v7 alert factory (org.jetbrains.anko.appcompat.v7.Appcompat):
// alert(Appcompat, ...) builds an androidx.appcompat AlertDialog (see Anko.kt).
package org.jetbrains.anko.appcompat.v7

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AlertBuilderFactory

val Appcompat: AlertBuilderFactory<AlertDialog> = { AppcompatAlertBuilder(it) }

/**
 * Only positive buttons here; Anko's builder also has negative buttons, items and views.
 */
class AppcompatAlertBuilder(ctx: Context) : AlertBuilder<AlertDialog>(ctx) {
    private val builder = AlertDialog.Builder(ctx)

    override fun positiveButton(buttonText: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.setTitle(title).setMessage(message).show()
}
