/*
 * Classifies a type string as Image or Application.
 */
package com.evsavik.apple.evsavik_mis.enums

enum class FileType(val typeNames: List<String>) {
    Application(listOf("pdf", "null", "")),
    Image(listOf("image", "png", "jpeg", "jpg"));

    companion object {
        /**
         * Substring match, so "image/png" gives Image; anything else, even empty, gives
         * Application.
         */
        fun parse(type: String): FileType = Image.typeNames.forEach {
            if (type.contains(it)) return Image
        }.let { return Application }
    }
}
