/*
 * Builds a per-application device hash from a machine identifier, reading the Windows MachineGuid
 * from the registry. windows() chains machineGuid, appIdFor and of, and yields null whenever no
 * machine id can be read.
 */
package com.veldario.vpn.core.store

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.platform.OsInfo
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.security.MessageDigest
import java.util.Locale

object DeviceHash {
    private const val CRYPTOGRAPHY_KEY = "SOFTWARE\\Microsoft\\Cryptography"
    private const val MACHINE_GUID = "MachineGuid"

    fun of(machineId: String?, applicationId: String): String? {
        val id = machineId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // For example, "abc" and "com.veldario.vpn" hash "abc:com.veldario.vpn", so each app id
        // gets a distinct hash on the same machine.
        return sha256Hex("$id:$applicationId")
    }

    /**
     * Unknown keys get a suffixed id, so key "x" gives "com.veldario.vpn.x".
     */
    fun appIdFor(brand: AppBrand): String = when (brand.key) {
        "veldario" -> "com.veldario.vpn"
        "wedbaz" -> "com.wedbaz.vpn"
        else -> "com.veldario.vpn.${brand.key}"
    }

    fun machineGuid(): String? {
        if (!OsInfo.isWindows) return null
        // Any registry failure becomes null, as does a blank value.
        return runCatching {
            Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE,
                CRYPTOGRAPHY_KEY,
                MACHINE_GUID,
            )
        }.getOrNull()?.trim()?.takeIf(String::isNotEmpty)
    }

    fun windows(brand: AppBrand = AppBrand.current): String? =
        of(machineGuid(), appIdFor(brand))

    fun sha256Hex(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Masking with 0xFF keeps negative bytes positive, so -1 becomes "ff"; the 32 digest bytes
        // give 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xFF) }
    }
}
