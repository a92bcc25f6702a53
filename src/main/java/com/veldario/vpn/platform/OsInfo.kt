package com.veldario.vpn.platform

/**
 * Host OS snapshot read once from the JVM system properties.
 */
object OsInfo {
    /**
     * A missing property becomes an empty string, so isWindows is then false.
     */
    val name: String = System.getProperty("os.name").orEmpty()
    val version: String = System.getProperty("os.version").orEmpty()
    val arch: String = System.getProperty("os.arch").orEmpty()

    /** True when running on Windows. */
    val isWindows: Boolean = name.startsWith("Windows", ignoreCase = true)

    val label: String get() = "$name ($version, $arch)"
}
