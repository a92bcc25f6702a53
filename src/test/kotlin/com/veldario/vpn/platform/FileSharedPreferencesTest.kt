/*
 * Checks that preferences written through Context reach disk and read back in a separate
 * FileSharedPreferences instance. Plain stores are JSON files under shared_prefs, and protected
 * stores are Dpapi-protected files under secure_prefs. reopen copies the file under a new name
 * before opening it, so the reader is not the instance cached for the original file and sees only
 * what was written to disk.
 */
package com.veldario.vpn.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FileSharedPreferencesTest {

    private val context = Context(Files.createTempDirectory("prefs").toFile())

    /** A fresh instance over a copy of [file], so only what reached the disk is seen. */
    private fun reopen(file: File, secure: Boolean): SharedPreferences =
        FileSharedPreferences.open(file.copyTo(File(file.parentFile, "reopened-" + file.name)), secure)

    @Test
    fun `applied values of every type survive a reopen`() {
        val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        // One value of each supported type is written, plus a key that a second apply removes.
        // PrefsWriter.flush runs before the file is copied so both applied edits are on disk.
        prefs.edit().putString("s", "سلام").putInt("i", 7).putLong("l", 1L shl 40).putBoolean("b", true)
            .putStringSet("set", setOf("Promo", "Update")).putString("gone", "x").apply()
        prefs.edit().remove("gone").apply()
        PrefsWriter.flush()

        val again = reopen(File(context.dataDir, "shared_prefs/ui.json"), secure = false)
        assertEquals("سلام", again.getString("s", null))
        assertEquals(7, again.getInt("i", 0))
        assertEquals(1L shl 40, again.getLong("l", 0L))
        assertTrue(again.getBoolean("b", false))
        assertEquals(setOf("Promo", "Update"), again.getStringSet("set", null))
        assertFalse(again.contains("gone"))
        // The key set is exactly these five, so the removed key left no entry in the file.
        assertEquals(setOf("s", "i", "l", "b", "set"), again.all.keys)
        // The same file gives the same instance, so a second opener sees the values at once.
        assertEquals("سلام", context.getSharedPreferences("ui", 0).getString("s", null))
    }

    @Test
    fun `the protected store is written through Dpapi and reads back`() {
        val prefs = context.getProtectedPreferences("vault")
        // commit returns whether the write succeeded, and the file is read right after it.
        assertTrue(prefs.edit().putString("token", "secret-value").commit())

        val file = File(context.dataDir, "secure_prefs/vault.bin")
        // Unprotecting the raw bytes shows the value is stored inside the protected payload, and
        // reopen with secure = true reads it back.
        val plain = Dpapi.unprotect(file.readBytes()).toString(Charsets.UTF_8)
        assertTrue("secret-value" in plain)
        assertEquals("secret-value", reopen(file, secure = true).getString("token", null))
    }
}
