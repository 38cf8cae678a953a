/*
 * Groups dialog types into chat room kinds and resolves a numeric dialog type code to its kind.
 */
package com.evsavik.apple.evsavik_mis.enums

enum class ChatRoomType(val dialogTypes: List<DialogType>) {
    Normal(listOf(DialogType.Group, DialogType.Personal)),
    Anonymous(listOf(DialogType.CEO));

    companion object {
        /**
         * Code 1 gives Anonymous, 2 or 3 give Normal, and unknown codes fall back to Normal.
         */
        fun getChatRoomTypeByDialogTypeCode(dialogTypeCode: Int): ChatRoomType = values().forEach {
            it.dialogTypes.forEach { type ->
                if (dialogTypeCode == type.typeCode) return it
            }
        }.run { Normal }
    }
}
