package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.vpn.ConfigRepository
import java.net.URI
import java.net.URLDecoder

/**
 * Links that start the app or reach it from a second launch: `incy://import?link=<encoded link>` or a
 * bare config link. The link's configs are stored, and once the app is ready the first is applied.
 */
class DeepLinkHandler(private val preferences: PreferencesManager, private val repository: ConfigRepository) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val applied = MutableStateFlow(false)
    private var checkReady: suspend () -> Unit = {}
    private var apply: (VLESSConfig) -> Unit = {}

    fun start(checkReady: suspend () -> Unit, apply: (VLESSConfig) -> Unit) {
        this.checkReady = checkReady
        this.apply = apply
    }

    /** True once a link was applied. */
    fun state(): StateFlow<Boolean> = applied.asStateFlow()

    fun handle(raw: String) {
        val configs = parse(raw)
        if (configs.isEmpty()) {
            Logger.warn("DeepLink", "No config in ${normalize(raw)}")
            return
        }
        scope.launch {
            preferences.setDeepLinkPending(true)
            checkReady()
            repository.add(configs)
            apply(configs.first())
            applied.value = true
        }
    }

    /** A link forwarded by a second launch. */
    fun handleEvent(raw: String) {
        Logger.info("DeepLink", "Forwarded link: ${normalize(raw)}")
        handle(raw)
    }

    companion object {
        /** The configs a link carries; none when it is neither an import link nor a config link. */
        fun parse(raw: String): List<VLESSConfig> {
            val text = raw.trim()
            if (!text.startsWith("incy://", ignoreCase = true)) return VLESSConfig.parseList(text)
            val uri = runCatching { URI(text) }.getOrNull() ?: return emptyList()
            if (!uri.host.equals("import", ignoreCase = true)) return emptyList()
            val link = uri.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("link=") }?.removePrefix("link=") ?: return emptyList()
            return VLESSConfig.parseList(URLDecoder.decode(link, Charsets.UTF_8))
        }

        /** For log lines: keeps the scheme and host, hides the rest (it can carry credentials). */
        fun normalize(raw: String): String {
            val scheme = raw.substringBefore("://")
            val host = raw.substringAfter("://").substringAfter('@').substringBefore('/').substringBefore('?').substringBefore('#')
                .substringBeforeLast(':').ifEmpty { "?" }
            return "$scheme://$host/…"
        }
    }
}
