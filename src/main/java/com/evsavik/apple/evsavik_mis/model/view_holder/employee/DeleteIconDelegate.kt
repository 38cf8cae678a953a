/*
 * Callback for a history row's clear button, given the row, its bound position and its employee.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.employee

import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB

interface  DeleteIconDelegate {
    fun removeHistoryItem(sender: HistoryEmployeeListItem, position : Int, evsavikEmployeeWithQB: EvsavikEmployeeWithQB)
}
