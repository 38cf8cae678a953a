// Stand-in for Anko's sdk25 coroutines listener (org.jetbrains.anko.sdk25.coroutines.onClick):
// runs the handler on the main thread when the view is clicked.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (View?) -> Unit) = setOnClickListener { handler(it) }
