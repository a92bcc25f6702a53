package com.veldario.vpn.brand

/**
 * Windows identifiers that must differ per brand so that builds of different brands can coexist.
 */
class WindowsIdentity(
    val brandKey: String,
    /** Installed executable, e.g. "Veldario.exe". */
    val exeName: String,
    /** %ProgramData%\<this>. */
    val dataFolder: String,
    /** Data folder used by dev builds. */
    val devDataFolder: String,
    /** HKCU Run value name. */
    val startupValueName: String,
    /** AppUserModelID - notifications/Start grouping. */
    val appUserModelId: String,
    /** "\\\\.\\pipe\\<x>" UI<->engine control pipe. */
    val enginePipe: String,
    /** Name of the engine service. */
    val engineService: String,
    /** Wintun adapter names. */
    val tunnelAdapterNames: List<String>,
    /** Relative update-manifest path. */
    val updateManifestPath: String,
    /** Update-signature domain. */
    val updateSignatureDomain: String,
    /** Installer file prefix, e.g. "Veldario-Setup-". */
    val installerPrefix: String,
    /** DPAPI token description. */
    val dpapiDescription: String,
    /** Absolute update-manifest base URL; null when the brand has none of its own. */
    val updateManifestBase: String? = null,
) {
    /**
     * Each brand's values must stay distinct from the others' so their builds can coexist.
     */
    companion object {
        val veldario = WindowsIdentity(
            brandKey = "veldario",
            exeName = "Veldario.exe",
            dataFolder = "Veldario",
            devDataFolder = "veldario",
            startupValueName = "Veldario",
            appUserModelId = "Veldario.VPN",
            enginePipe = "\\\\.\\pipe\\hexogate-core",
            engineService = "VeldarioCore",
            tunnelAdapterNames = listOf("Veldario"),
            updateManifestPath = "/apps/windows/latest.json",
            updateSignatureDomain = "veldario-windows-update-v1",
            installerPrefix = "Veldario-Setup-",
            dpapiDescription = "Veldario",
        )

        /**
         * Every string here differs from the veldario entry, so both brands can be installed side
         * by side. Its adapter list names its own adapter first and "Veldario" second.
         */
        val reseller = WindowsIdentity(
            brandKey = "reseller",
            exeName = "VeldarioReseller.exe",
            dataFolder = "Veldario Reseller",
            devDataFolder = "veldario-reseller",
            startupValueName = "Veldario Reseller",
            appUserModelId = "Veldario.Reseller",
            enginePipe = "\\\\.\\pipe\\hexogate-reseller-core",
            engineService = "VeldarioResellerCore",
            tunnelAdapterNames = listOf("Hexo Reseller", "Veldario"),
            updateManifestPath = "/apps/windows/reseller/latest.json",
            updateSignatureDomain = "veldario-windows-reseller-update-v1",
            installerPrefix = "Veldario-Reseller-Setup-",
            dpapiDescription = "Veldario Reseller",
        )

        /**
         * This is the only identity that sets updateManifestBase; the other two leave it null.
         */
        val wedBaZ = WindowsIdentity(
            brandKey = "wedbaz",
            exeName = "WedBaZ.exe",
            dataFolder = "WedBaZ",
            devDataFolder = "wedbaz",
            startupValueName = "WedBaZ",
            appUserModelId = "WedBaZ.VPN",
            enginePipe = "\\\\.\\pipe\\wedbaz-core",
            engineService = "WedBaZCore",
            tunnelAdapterNames = listOf("WedBaZ", "Veldario"),
            updateManifestPath = "/apps/windows/wedbaz/latest.json",
            updateSignatureDomain = "wedbaz-windows-update-v1",
            installerPrefix = "WedBaZ-Setup-",
            dpapiDescription = "WedBaZ",
            updateManifestBase = "https://app.updates.example",
        )

        /**
         * forBrand searches only this list, so a new identity must be added here as well. If two
         * entries shared a brandKey, the later one could never be returned.
         */
        val all = listOf(veldario, reseller, wedBaZ)

        // Identity of the brand this build runs as.
        val current: WindowsIdentity by lazy { forBrand(AppBrand.current.key) }

        /**
         * Matches brandKey exactly and returns the first hit in `all`. An unknown key throws
         * IllegalStateException, so `current` fails on first access when the running brand has no
         * entry here.
         */
        fun forBrand(brandKey: String): WindowsIdentity =
            all.firstOrNull { it.brandKey == brandKey }
                ?: error("brand \"$brandKey\" has no Windows identity")
    }
}
