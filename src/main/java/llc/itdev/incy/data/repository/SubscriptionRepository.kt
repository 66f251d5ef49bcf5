/*
 * Holds the subscription list in a StateFlow and mirrors every change to subscriptions.json. add
 * and delete rewrite the whole list under the repository's lock. refresh downloads a body outside
 * the lock, hands the parsed configs to ConfigRepository, and only then takes the lock to store
 * the new body.
 */
package llc.itdev.incy.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.platform.KeyringMigration
import llc.itdev.incy.service.Logger
import llc.itdev.incy.vpn.ConfigRepository
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

/** Subscriptions, stored in subscriptions.json; each one's configs live in the config store. */
class SubscriptionRepository(private val configs: ConfigRepository) : SubscriptionSource {
    /**
     * A getter, so the path is worked out again on every access.
     */
    private val file: File get() = File(GeoAssets.configDir, "subscriptions.json")
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val serializer = ListSerializer(Subscription.serializer())
    /**
     * Read once at construction; a missing or unreadable file starts as an empty list.
     */
    private val stored = MutableStateFlow(read())

    val subscriptions: StateFlow<List<Subscription>> = stored.asStateFlow()

    override fun subscriptionsFlow(): Flow<List<Subscription>> = subscriptions

    @Synchronized
    fun add(url: String, name: String = ""): Subscription {
        val trimmed = url.trim()
        require(trimmed.startsWith("http://") || trimmed.startsWith("https://")) { "A subscription URL starts with http:// or https://" }
        // A blank name falls back to the URL's host; URI.create throws for a URL it cannot parse,
        // before anything is saved.
        val subscription = Subscription(UUID.randomUUID().toString(), name.ifBlank { URI.create(trimmed).host ?: trimmed }, trimmed)
        save(stored.value + subscription)
        return subscription
    }

    @Synchronized
    fun delete(id: String) = save(stored.value.filterNot { it.id == id })

    /**
     * Fetches the subscription's URL and, when the body differs from the cached one, replaces the
     * subscription's configs with those it lists. True when they changed; throws when the fetch
     * fails or the body lists no config.
     */
    suspend fun refresh(sub: Subscription): Boolean {
        // A keyring:<id> reference is looked up in the credential store on each refresh.
        val body = withContext(Dispatchers.IO) { fetch(KeyringMigration.resolve(sub.id, sub.url)) }
        // The stored copy is compared, since the caller's object may hold an older cached body.
        val current = stored.value.firstOrNull { it.id == sub.id } ?: sub
        if (body == current.cachedConfig()) return false
        val parsed = VLESSConfig.parseList(body, sub.id)
        // The body is cached only after the configs are replaced, so a failure leaves the old body
        // and the next refresh tries again.
        check(parsed.isNotEmpty()) { "The subscription lists no config" }
        configs.replaceSubscription(sub.id, parsed)
        synchronized(this) {
            save(stored.value.map { if (it.id == sub.id) it.withBody(body, System.currentTimeMillis()) else it })
        }
        Logger.info("Subscriptions", "${sub.name}: ${parsed.size} config(s)")
        return true
    }

    /** Drops configs whose subscription no longer exists. */
    suspend fun purgeStale() {
        val ids = stored.value.map { it.id }.toSet()
        // Configs added by hand have a null subscriptionId and are always kept.
        configs.retain { it.subscriptionId == null || it.subscriptionId in ids }
    }

    private fun fetch(url: String): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            // Any status but 200 throws IllegalStateException.
            check(connection.responseCode == 200) { "The subscription server answered ${connection.responseCode}" }
            return connection.inputStream.readBytes().decodeToString()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * On failure a warning is logged and the list starts empty; the next save overwrites the file.
     */
    private fun read(): List<Subscription> = runCatching {
        if (file.exists()) json.decodeFromString(serializer, file.readText()) else emptyList()
    }.onFailure { Logger.warn("Subscriptions", "subscriptions.json is unreadable: ${it.message}") }.getOrDefault(emptyList())

    private fun save(list: List<Subscription>) {
        // The flow is set before the write, so collectors see the new list even if writing then
        // throws.
        stored.value = list
        file.parentFile.mkdirs()
        file.writeText(json.encodeToString(serializer, list))
    }
}
