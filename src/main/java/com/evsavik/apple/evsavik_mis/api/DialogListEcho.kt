/*
 * Gives callers a typed callback that parses an EricDialog array.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog

abstract class DialogListEcho: HttpApiEcho<Array<EricDialog>>(Array<EricDialog>::class.java)
