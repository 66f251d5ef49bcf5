/*
 * Does all its work in the constructor: each store that is missing or does not hold a JSON array
 * ends up as an empty array.
 */
package llc.itdev.incy.data.storage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.service.Logger
import java.io.File

/** Creates configDir and the config and subscription stores when missing; an unreadable store is moved aside. */
class StorageInit {
    init {
        GeoAssets.configDir.mkdirs()
        listOf("configs.json", "subscriptions.json").map { File(GeoAssets.configDir, it) }.forEach { file ->
            if (file.exists() && runCatching { Json.parseToJsonElement(file.readText()) is JsonArray }.getOrDefault(false)) return@forEach
            if (file.exists()) {
                // The millisecond suffix keeps earlier moved-aside copies from being overwritten.
                val aside = File(file.parentFile, "${file.name}.unreadable-${System.currentTimeMillis()}")
                file.renameTo(aside)
                Logger.warn("Storage", "${file.name} was unreadable; moved to ${aside.name}")
            }
            file.writeText("[]")
        }
    }
}
