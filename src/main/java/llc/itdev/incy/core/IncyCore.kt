package llc.itdev.incy.core

import incycore.Engine
import llc.itdev.incy.platform.GeoAssets

/** The project's binding to the proxy engine's Java-facing API. */
object IncyCore {
    /** Points the engine at the geo data folder; Main runs it on its own thread. */
    fun init() {
        GeoAssets.ensureDirectories()
        Engine.setAssetDir(GeoAssets.getGeoAssetsPath())
    }

    /** Starts the engine with a full config; throws when it cannot (a taken port, a bad config). */
    fun start(configJson: String) = Engine.start(configJson)

    fun stop() = Engine.stop()

    fun isRunning(): Boolean = Engine.isRunning()

    /** Bytes (up, down) since the engine started, or null when it is not running. */
    fun trafficTotals(): Pair<Long, Long>? =
        if (Engine.isRunning()) Engine.uplinkTotal() to Engine.downlinkTotal() else null

    /** Times an HTTP [method] request to [url] through the config's outbound; milliseconds, or -1. */
    fun ping(configJson: String, url: String, timeoutMs: Int, method: String): Int =
        Engine.measureDelay(configJson, url, timeoutMs.toLong(), method).toInt()

    /** True when a running engine probed its outbounds again after the uplink changed. */
    fun refreshBurstObservatoryAfterUplinkChange(): Boolean = Engine.isRunning() && Engine.reprobe()
}
