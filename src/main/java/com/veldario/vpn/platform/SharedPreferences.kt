package com.veldario.vpn.platform

/**
 * Desktop counterpart of Android's `SharedPreferences`: a small key-value store read from memory.
 * Changes go through an [Editor]; [Editor.apply] persists in the background, [Editor.commit] at once.
 */
interface SharedPreferences {

    /** A copy of every stored value. */
    val all: Map<String, Any?>

    fun getString(key: String, defValue: String?): String?

    fun getStringSet(key: String, defValues: Set<String>?): Set<String>?

    fun getInt(key: String, defValue: Int): Int

    fun getLong(key: String, defValue: Long): Long

    fun getBoolean(key: String, defValue: Boolean): Boolean

    fun contains(key: String): Boolean

    fun edit(): Editor

    /** Collects changes; none is seen until [apply] or [commit]. A null value removes the key. */
    interface Editor {
        fun putString(key: String, value: String?): Editor

        fun putStringSet(key: String, values: Set<String>?): Editor

        fun putInt(key: String, value: Int): Editor

        fun putLong(key: String, value: Long): Editor

        fun putBoolean(key: String, value: Boolean): Editor

        fun remove(key: String): Editor

        /** Applies the changes in memory and schedules the disk write. */
        fun apply()

        /** Applies the changes and writes them before returning; false when the write failed. */
        fun commit(): Boolean
    }
}
