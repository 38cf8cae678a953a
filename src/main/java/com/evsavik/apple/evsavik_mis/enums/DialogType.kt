/*
 * Numeric dialog codes, matched by ChatRoomType when resolving room kinds.
 */
package com.evsavik.apple.evsavik_mis.enums

enum class DialogType(val typeCode: Int) {
    CEO(1), Group(2), Personal(3)
}
