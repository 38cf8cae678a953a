/*
 * Intent extra key under which ChatFileActivity receives its EricDialog.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

const val ERIC_DIALOG_FOR_PDF = "eric_dialog_for_pdf"
