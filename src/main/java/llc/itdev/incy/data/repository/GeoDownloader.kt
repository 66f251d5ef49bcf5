package llc.itdev.incy.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.service.Logger
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Keeps the engine's routing data (geoip.dat, geosite.dat) in the geo folder: a file that is missing
 * or older than a week is downloaded from the first base URL (the geo base URLs setting) that
 * serves it, and replaces the old one only once it is complete.
 */
class GeoDownloader(private val preferences: PreferencesManager) {
    suspend fun download(force: Boolean = false) = withContext(Dispatchers.IO) {
        val folder = File(GeoAssets.getGeoAssetsPath()).apply { mkdirs() }
        val bases = preferences.geoBaseUrlsFlow().first().split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
        FILES.map { File(folder, it) }.filter { force || isStale(it) }.forEach { target ->
            var error: Throwable? = null
            val done = bases.any { base -> runCatching { fetch("$base/${target.name}", target) }.onFailure { error = it }.isSuccess }
            if (done) {
                Logger.info("Geo", "Downloaded ${target.name}")
            } else {
                Logger.warn("Geo", "Cannot download ${target.name}: ${error ?: "no base URL is set"}; keeping the old file")
            }
        }
    }

    private fun fetch(url: String, target: File) {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        try {
            check(connection.responseCode == 200) { "$url answered ${connection.responseCode}" }
            val temp = File(target.parentFile, "${target.name}.part")
            connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val FILES = listOf("geoip.dat", "geosite.dat")
        private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

        /** Missing, or last written more than a week ago. */
        fun isStale(file: File, now: Long = System.currentTimeMillis()): Boolean =
            !file.isFile || now - file.lastModified() > MAX_AGE_MS
    }
}
