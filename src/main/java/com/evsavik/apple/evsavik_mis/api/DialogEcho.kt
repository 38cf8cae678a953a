/*
 * Gives callers a typed callback that parses a single EricDialog.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog

abstract class DialogEcho: HttpApiEcho<EricDialog>(EricDialog::class.java)
