package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB

/**
 * Passes the array class so the response is parsed as a EvsavikEmployeeWithQB array.
 */
abstract class QbEmployeeListEcho
    : HttpApiEcho<Array<EvsavikEmployeeWithQB>>(Array<EvsavikEmployeeWithQB>::class.java) {
}
