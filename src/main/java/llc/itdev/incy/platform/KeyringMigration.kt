package llc.itdev.incy.platform

import com.github.javakeyring.Keyring
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.service.Logger
import java.io.File

/**
 * Subscription URLs carry access tokens, so they are moved from subscriptions.json into the OS
 * credential store, leaving a `keyring:<id>` reference in the file. Where no credential store
 * answers, the file stays as it is.
 */
object KeyringMigration {
    private const val SERVICE = "incy-subscriptions"
    private const val PREFIX = "keyring:"
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val serializer = ListSerializer(Subscription.serializer())

    /** Moves every URL still kept in the file; one that cannot be moved stays there. */
    fun migrateToKeyring() {
        val file = File(GeoAssets.configDir, "subscriptions.json")
        val subscriptions = runCatching { json.decodeFromString(serializer, file.readText()) }.getOrNull() ?: return
        if (subscriptions.all { it.url.startsWith(PREFIX) }) return
        val keyring = try {
            Keyring.create()
        } catch (e: Exception) {
            Logger.warn("Keyring", "No credential store answers (${e.message}); subscription URLs stay in ${file.name}")
            return
        }
        keyring.use { store ->
            val moved = subscriptions.map { sub ->
                if (sub.url.startsWith(PREFIX)) return@map sub
                try {
                    store.setPassword(SERVICE, sub.id, sub.url)
                    check(store.getPassword(SERVICE, sub.id) == sub.url) { "the stored URL reads back differently" }
                    sub.copy(url = PREFIX + sub.id)
                } catch (e: Exception) {
                    Logger.warn("Keyring", "Cannot move the URL of ${sub.name}: ${e.message}")
                    sub
                }
            }
            file.writeText(json.encodeToString(serializer, moved))
        }
    }

    /** The URL that a stored value stands for: read from the credential store when it is a reference. */
    fun resolve(id: String, url: String): String {
        if (!url.startsWith(PREFIX)) return url
        return Keyring.create().use { it.getPassword(SERVICE, url.removePrefix(PREFIX).ifEmpty { id }) }
    }
}
