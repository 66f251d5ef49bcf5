/*
 * Runs one headless command on the same Koin singles the app uses. Folders are made first, Koin is
 * started only when no global context exists yet, and the stored configs are loaded once before
 * the command runs. Results go to standard output; --ping blocks until PingAllTask.run returns.
 */
package llc.itdev.incy.platform

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.di.DiModule
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigRepository
import llc.itdev.incy.vpn.PingAllTask
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/** Headless commands: `--list`, `--import <link>`, `--ping`. A bad command or argument throws. */
object CliRunner {
    private val commands = setOf("--list", "--import", "--ping")

    /**
     * Only the first argument is checked, so "--list extra" still counts; an empty array gives
     * false.
     */
    fun requested(args: Array<String>): Boolean = args.firstOrNull() in commands

    fun run(args: Array<String>) {
        GeoAssets.ensureDirectories()
        val koin = GlobalContext.getOrNull() ?: startKoin { modules(DiModule.create()) }.koin
        val repository = koin.get<ConfigRepository>()
        val actions = koin.get<ConfigActions>()
        val configs = repository.load()
        // Callers check requested first, since args[0] throws for an empty array.
        when (args[0]) {
            "--list" -> {
                if (configs.isEmpty()) println("No configs stored")
                configs.forEach { println("${it.name()}\t${it.protocol.scheme}://${it.address}:${it.port}") }
            }
            "--import" -> {
                val link = requireNotNull(args.getOrNull(1)) { "--import needs a link" }
                val parsed = actions.importLinks(link)
                require(parsed.isNotEmpty()) { "No config link in the argument" }
                parsed.forEach { println("Imported ${it.name()}") }
            }
            "--ping" -> runBlocking {
                val settings = repository.settings
                // The timeout setting is in seconds and is passed on in milliseconds, so 5 becomes
                // 5000.
                val results = PingAllTask(
                    settings.pingMode.first(), configs, 10, actions,
                    settings.pingTimeoutSeconds.first() * 1000, settings.proxyMirrors.first(),
                ).run()
                // A negative time prints as -1.
                results.forEach { (name, ms) -> println(if (ms >= 0) "$name: $ms ms" else "$name: -1") }
            }
        }
    }
}
