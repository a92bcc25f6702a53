/*
 * Turns two program files in a temporary folder into catalog entries. It checks their name and
 * label, the recommended flag, search by normalized name and matching a program by file name.
 */
package com.veldario.vpn.ui.settings

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class IranAppsCatalogTest {
    @Test
    fun `programs in a folder become entries that search by normalized name`() {
        val dir = Files.createTempDirectory("apps").toFile()
        // The file name with its .exe becomes the package name and the name without it becomes the
        // label. Only the Latin-named program is marked recommended here.
        val bale = IranAppsCatalog.entryFor(dir.resolve("Bale.exe").apply { writeText("x") })
        val notes = IranAppsCatalog.entryFor(dir.resolve("یادداشت.exe").apply { writeText("x") })
        assertEquals("Bale.exe", bale.packageName)
        assertEquals("Bale", bale.label)
        assertTrue(bale.recommended)
        assertFalse(notes.recommended)
        val apps = listOf(bale, notes)
        // An Arabic yeh in the query matches the Persian one in the name.
        assertEquals(listOf(notes), IranAppsCatalog.filter(apps, " يادداشت "))
        // Upper-case queries match regardless of case.
        assertEquals(listOf(bale), IranAppsCatalog.filter(apps, "BALE"))
        // A blank query keeps every entry.
        assertEquals(apps, IranAppsCatalog.filter(apps, "  "))
        // sameProgram matches file names that differ only in case.
        assertTrue(IranAppsCatalog.sameProgram("BALE.EXE", bale.packageName))
    }
}
