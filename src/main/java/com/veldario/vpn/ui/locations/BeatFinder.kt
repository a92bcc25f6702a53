package com.veldario.vpn.ui.locations

private class BeatFinder(
    private val beats: HashMap<String, TapBeat>,
) : (String, LocationItem) -> TapBeat {
    /**
     * Every lookup goes through beatFor with the same beats map instance.
     */
    override fun invoke(key: String, item: LocationItem): TapBeat = beatFor(beats, key, item)
}
