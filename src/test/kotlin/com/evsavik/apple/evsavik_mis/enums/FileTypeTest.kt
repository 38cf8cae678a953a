/*
 * Checks that parse gives Image for a MIME type or an extension naming an image, and Application
 * for any other name.
 */
package com.evsavik.apple.evsavik_mis.enums

import org.junit.Assert.assertEquals
import org.junit.Test

class FileTypeTest {
    @Test
    fun imageNamesInsideTheTypeMakeAnImage_everythingElseAnApplication() {
        assertEquals(FileType.Image, FileType.parse("image/jpeg"))
        assertEquals(FileType.Image, FileType.parse("png"))
        assertEquals(FileType.Application, FileType.parse("pdf"))
        assertEquals(FileType.Application, FileType.parse("docx"))
    }
}
