/*
 * Builds a Windows-style User-Agent from version, OS release and model, cutting each part to a
 * safe character set and length so the header stays well-formed.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.platform.Build
import com.veldario.vpn.platform.OsInfo

object VeldarioUserAgent {
    fun build(
        versionName: String,
        osRelease: String,
        model: String,
    ): String {
        // takeWhile stops at the first other character, so "3.0.2-beta" gives "3.0.2"; release
        // filters instead, so "10.0.19045" becomes "10.0.190" after the 8-character cap.
        val version = versionName.takeWhile { it.isDigit() || it == '.' }.take(16).ifEmpty { "0" }
        val release = osRelease.filter { it.isDigit() || it == '.' }.take(8).ifEmpty { "0" }
        // Trimmed again after take(32) because the cut can leave a trailing space.
        val safeModel = model
            .filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in " ._-" }
            .replace(Regex(" +"), " ")
            .trim()
            .take(32)
            .trim()
            .ifEmpty { "PC" }
        return "VeldarioWindows/$version (Windows $release; $safeModel)"
    }

    fun current(): String {
        return build(
            versionName = "3.0.2",
            osRelease = OsInfo.version,
            model = Build.MODEL,
        )
    }
}
