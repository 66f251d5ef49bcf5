package llc.itdev.incy.platform

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Turns TunnelService's engine config into the TUN worker's: a tun inbound instead of the local proxy. */
object ConfigPreparer {
    private val LOCAL_PROXIES = setOf("http", "socks")

    fun prepare(configJson: String): JsonObject {
        val config = Json.parseToJsonElement(configJson).jsonObject
        val inbounds = config["inbounds"]?.jsonArray.orEmpty()
        fun isProxy(inbound: JsonElement) = (inbound as? JsonObject)?.get("protocol")?.jsonPrimitive?.content in LOCAL_PROXIES
        // The tun inbound takes the place of the first proxy inbound; other inbounds stay as they were.
        val kept = inbounds.filterNot(::isProxy).toMutableList()
        kept.add(inbounds.indexOfFirst(::isProxy).coerceAtLeast(0), TUN)
        return JsonObject(config + ("inbounds" to JsonArray(kept)))
    }

    private val TUN = JsonObject(mapOf("tag" to JsonPrimitive("tun-in"), "protocol" to JsonPrimitive("tun")))
}
