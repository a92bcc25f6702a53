package com.veldario.vpn.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * [SharedPreferences] kept in one file as a JSON object. In secure mode the JSON bytes are
 * protected through [Dpapi]. Values live in memory; [PrefsWriter] writes the current state after
 * an apply, a commit writes it at once. The file is replaced atomically, so a crash mid-write
 * leaves the previous state. An unreadable file opens as empty.
 */
class FileSharedPreferences private constructor(
    private val file: File,
    private val secure: Boolean,
) : SharedPreferences {

    private val lock = Any()
    private val writeLock = Any()
    private val values: MutableMap<String, Any> = load()

    override val all: Map<String, Any?> get() = synchronized(lock) { HashMap(values) }

    override fun getString(key: String, defValue: String?): String? =
        synchronized(lock) { values[key] as String? } ?: defValue

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? =
        synchronized(lock) { values[key] as Set<String>? } ?: defValues

    override fun getInt(key: String, defValue: Int): Int =
        synchronized(lock) { (values[key] as Number?)?.toInt() } ?: defValue

    override fun getLong(key: String, defValue: Long): Long =
        synchronized(lock) { (values[key] as Number?)?.toLong() } ?: defValue

    override fun getBoolean(key: String, defValue: Boolean): Boolean =
        synchronized(lock) { values[key] as Boolean? } ?: defValue

    override fun contains(key: String): Boolean = synchronized(lock) { key in values }

    override fun edit(): SharedPreferences.Editor = FileEditor()

    private inner class FileEditor : SharedPreferences.Editor {
        // Later calls for a key win; null removes it.
        private val changes = LinkedHashMap<String, Any?>()

        override fun putString(key: String, value: String?) = put(key, value)
        override fun putStringSet(key: String, values: Set<String>?) = put(key, values?.toSet())
        override fun putInt(key: String, value: Int) = put(key, value)
        override fun putLong(key: String, value: Long) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)
        override fun remove(key: String) = put(key, null)

        private fun put(key: String, value: Any?): SharedPreferences.Editor {
            synchronized(changes) { changes[key] = value }
            return this
        }

        private fun merge() {
            val pending = synchronized(changes) { LinkedHashMap(changes).also { changes.clear() } }
            synchronized(lock) {
                pending.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
            }
        }

        override fun apply() {
            merge()
            PrefsWriter.enqueue(this@FileSharedPreferences)
        }

        override fun commit(): Boolean {
            merge()
            return writeCurrent()
        }
    }

    /** Writes the current state to [file]; false when the write failed. */
    internal fun writeCurrent(): Boolean = synchronized(writeLock) {
        // The snapshot is taken inside writeLock, so an older state never lands after a newer one.
        val snapshot = synchronized(lock) { HashMap(values) }
        runCatching {
            val text = JsonObject(snapshot.mapValues { (_, v) -> encode(v) }).toString()
            val bytes = text.toByteArray(Charsets.UTF_8).let { if (secure) Dpapi.protect(it) else it }
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeBytes(bytes)
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.isSuccess
    }

    private fun load(): MutableMap<String, Any> {
        val map = HashMap<String, Any>()
        if (!file.isFile) return map
        runCatching {
            val bytes = file.readBytes().let { if (secure) Dpapi.unprotect(it) else it }
            Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject.forEach { (key, element) ->
                decode(element)?.let { map[key] = it }
            }
        }.onFailure { map.clear() }
        return map
    }

    private fun encode(value: Any): JsonElement = when (value) {
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Set<*> -> JsonArray(value.map { JsonPrimitive(it as String) })
        else -> error("unsupported preference value ${value::class.simpleName}")
    }

    // Numbers come back as Long; getInt narrows them.
    private fun decode(element: JsonElement): Any? = when {
        element is JsonArray -> element.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet()
        element !is JsonPrimitive -> null
        element.isString -> element.content
        else -> element.booleanOrNull ?: element.longOrNull
    }

    companion object {
        // One instance per file, so every caller sees the same values.
        private val opened = ConcurrentHashMap<String, FileSharedPreferences>()

        fun open(file: File, secure: Boolean): FileSharedPreferences =
            opened.computeIfAbsent(file.absolutePath) { FileSharedPreferences(File(it), secure) }

        /** Loads every store in [dirs] ahead of use: "*.json" plain, "*.bin" secure. */
        fun preload(dirs: List<File>) {
            dirs.forEach { dir ->
                dir.listFiles().orEmpty().forEach { file ->
                    when (file.extension) {
                        "json" -> open(file, false)
                        "bin" -> open(file, true)
                    }
                }
            }
        }
    }
}
