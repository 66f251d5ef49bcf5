package llc.itdev.incy.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.GeoDownloader
import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.platform.PlatformProcessLister
import java.io.File

/**
 * The Routing screen: the stored tunnel mode, the apps whose traffic bypasses the tunnel (picked
 * from the running processes, stored by name), and the engine's geo data files with a re-download.
 */
class RoutingViewModel(
    private val preferences: PreferencesManager,
    private val geoDownloader: GeoDownloader,
) {
    /** One geo data file: whether it is in the geo folder and when it was last written (0 when missing). */
    data class GeoFile(val name: String, val present: Boolean, val modifiedAt: Long)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bypassEdits = Mutex()
    private val running = MutableStateFlow<List<String>>(emptyList())
    private val files = MutableStateFlow(readGeoFiles())
    private val downloading = MutableStateFlow(false)

    val tunnelMode: StateFlow<TunnelMode> = preferences.tunnelModeFlow().stateIn(scope, SharingStarted.Eagerly, TunnelMode.PROXY)
    val bypassApps: StateFlow<Set<String>> = preferences.bypassAppsFlow().stateIn(scope, SharingStarted.Eagerly, emptySet())
    val geoBaseUrls: StateFlow<String> = preferences.geoBaseUrlsFlow().stateIn(scope, SharingStarted.Eagerly, "")

    /** Names of the running processes, each once, sorted; filled by [reload]. */
    val processes: StateFlow<List<String>> = running.asStateFlow()
    val geoFiles: StateFlow<List<GeoFile>> = files.asStateFlow()
    val geoDownloading: StateFlow<Boolean> = downloading.asStateFlow()

    fun setTunnelMode(mode: TunnelMode) {
        scope.launch { preferences.setTunnelMode(mode) }
    }

    /** Lists the running processes again and re-reads the geo files' state. */
    fun reload() {
        scope.launch {
            files.value = readGeoFiles()
            running.value = PlatformProcessLister.getRunningProcesses().map { it.name }.filter { it.isNotBlank() }
                .distinct().sortedBy { it.lowercase() }
        }
    }

    /** Adds the app to the bypass list, or removes it when it is there; edits are applied one at a time. */
    fun toggleBypassApp(name: String) {
        scope.launch {
            bypassEdits.withLock {
                val current = preferences.bypassAppsFlow().first()
                preferences.setBypassApps(if (name in current) current - name else current + name)
            }
        }
    }

    fun setGeoBaseUrls(urls: String) {
        scope.launch { preferences.setGeoBaseUrls(urls) }
    }

    /** Downloads both files again, whatever their age; a failed download keeps the old file. */
    fun redownloadGeo() {
        if (downloading.value) return
        downloading.value = true
        scope.launch {
            try {
                geoDownloader.download(force = true)
            } finally {
                files.value = readGeoFiles()
                downloading.value = false
            }
        }
    }

    private fun readGeoFiles(): List<GeoFile> = listOf("geoip.dat", "geosite.dat").map { name ->
        val file = File(GeoAssets.getGeoAssetsPath(), name)
        GeoFile(name, file.isFile, if (file.isFile) file.lastModified() else 0L)
    }
}
