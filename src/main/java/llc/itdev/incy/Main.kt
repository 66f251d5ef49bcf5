/*
 * Starts the desktop client process and builds its window. main writes a startup trace first, then
 * either runs the one-shot command-line path and exits with 0 or 1, or runs the full application
 * and logs any startup failure before rethrowing it. runApplication sets platform properties and
 * native setup, claims the single-instance gate, and only then starts Koin. After that it starts
 * core init on its own thread and a set of background coroutines, and wires deep links, with the
 * coreInitDone deferred and the macOS migration job gating both deep-link readiness and
 * auto-connect. AppContent restores the window geometry, decides whether a tray exists and whether
 * closing hides or quits, and saves geometry back through PreferencesManager.
 */
package llc.itdev.incy

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import org.jetbrains.skia.Image
import org.koin.java.KoinJavaComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.awt.Desktop
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.desktop.AppReopenedListener
import java.awt.desktop.SystemSleepEvent
import java.awt.desktop.SystemSleepListener
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import kotlin.system.exitProcess
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.GeoDownloader
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.data.repository.SubscriptionSource
import llc.itdev.incy.data.storage.StorageInit
import llc.itdev.incy.di.DiModule
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.CliRunner
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.platform.KeyringMigration
import llc.itdev.incy.platform.LibraryLoader
import llc.itdev.incy.platform.LinuxSession
import llc.itdev.incy.platform.MacAutostart
import llc.itdev.incy.platform.MacDockManager
import llc.itdev.incy.platform.NativeBridge
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.PlatformSetup
import llc.itdev.incy.platform.StartupVisibility
import llc.itdev.incy.platform.SystemTray
import llc.itdev.incy.platform.WindowGeometry
import llc.itdev.incy.platform.WindowGeometryRestorer
import llc.itdev.incy.platform.WindowsAutostart
import llc.itdev.incy.platform.createStatusIcon
import llc.itdev.incy.service.AppTeardown
import llc.itdev.incy.vpn.ConfigSync
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.InstanceGate
import llc.itdev.incy.service.LegacyHelper
import llc.itdev.incy.service.Logger
import llc.itdev.incy.service.RouteBootstrap
import llc.itdev.incy.service.ServiceHost
import llc.itdev.incy.service.TunnelService
import llc.itdev.incy.ui.WindowFocusTracker
import llc.itdev.incy.ui.design.LocalAppColors
import llc.itdev.incy.ui.design.LocalCompactLayout
import llc.itdev.incy.ui.design.ProvideAppColors
import llc.itdev.incy.ui.screens.MainScreen
import llc.itdev.incy.ui.screens.dialogs.OnboardingDialog
import llc.itdev.incy.ui.screens.titlebar.TitleBar
import llc.itdev.incy.ui.theme.AppTheme
import llc.itdev.incy.ui.viewmodel.AppHost
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.ui.viewmodel.LogsViewModel
import llc.itdev.incy.ui.viewmodel.RoutingViewModel
import llc.itdev.incy.ui.viewmodel.SettingsViewModel
import llc.itdev.incy.ui.viewmodel.StatsViewModel
import llc.itdev.incy.ui.viewmodel.SubscriptionsViewModel

/**
 * Every launch appends a trace line before anything else runs. The CLI branch never reaches
 * runApplication; if CliRunner.run throws, the stack trace goes to the startup log and the process
 * exits with code 1.
 */
fun main(args: Array<String> = emptyArray()) {
    writeStartupTrace(args)

    if (CliRunner.requested(args)) {
        val exitCode =
            runCatching {
                CliRunner.run(args)
                0
            }.getOrElse { error ->
                writeStartupFailure(error)
                1
            }
        exitProcess(exitCode)
    }

    // A failure is written to the startup log and then rethrown by getOrThrow, so the process
    // still ends with the original exception after the trace is saved.
    runCatching {
        runApplication(args)
    }.onFailure(::writeStartupFailure)
        .getOrThrow()
}

/**
 * Order matters throughout. Properties and native setup come first, and the instance gate is
 * checked before Koin starts, so a forwarded launch exits without creating any components. The
 * final application call runs the UI and does not return until the application exits.
 */
private fun runApplication(args: Array<String>) {
    System.setProperty("file.encoding", "UTF-8")
    System.setProperty("sun.jnu.encoding", "UTF-8")

    PlatformSetup.configureIfNeeded()
    LibraryLoader.activateIfNeeded()
    NativeBridge.configureIfNeeded()

    // A substring test on the lowercased OS name, so any name containing "mac" takes this branch.
    val os = System.getProperty("os.name").lowercase()
    if (os.contains("mac")) {
        // These apple.awt properties are read when AWT starts, so they are set here, before any
        // window or Desktop call.
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
        System.setProperty("apple.awt.application.name", "INCY")

        // The preferences file is read directly here because Koin and PreferencesManager are
        // started only further down.
        if (readHideDockIconFlagSync()) {
            MacDockManager.hideFromDock()
        }
    }

    GeoAssets.ensureDirectories()
    // Re-register launch at login if the stored registration is stale.
    MacAutostart.restoreOnStartupIfStale()
    if (Platform.isWindows()) {
        WindowsAutostart.restoreOnStartupIfStale()
        ServiceHost.start()
    }

    // Later on Windows, stderr is appended to incy.log in the cache directory, so the start line
    // below and every later System.err message land in that file. If opening the file fails,
    // stderr is left unchanged.
    if (Platform.isWindows()) {
        try {
            val logFile = File(GeoAssets.cacheDir, "incy.log")
            System.setErr(PrintStream(FileOutputStream(logFile, true)))
        } catch (_: Exception) { }
    }

    // Arguments containing "://" are treated as deep links and are logged only in their normalized
    // form.
    val loggedArgs = args.map { if (it.contains("://")) DeepLinkHandler.normalize(it) else it }
    System.err.println("[${LocalDateTime.now()}] INCY started, args=$loggedArgs")

    Logger.open()

    // A false result makes this process exit with status 0 at this point, before core init, Koin
    // or any window has started.
    if (!InstanceGate.claimOrForward(args)) {
        Logger.info("Main", "Forwarded to running instance, exiting")
        exitProcess(0)
    }

    Logger.info("Main", "Started with args: $loggedArgs")

    // One-time legacy macOS helper migration; later startup work waits for this job.
    val legacyMigration = if (Platform.isMac()) {
        // This runs on an unowned IO scope. The returned Job is kept so that deep-link readiness
        // and auto-connect can join it. migrate returns a Result; on failure the warning is logged
        // and cleanUp runs on the Main dispatcher. On other platforms the job is null and those
        // joins are skipped.
        CoroutineScope(Dispatchers.IO).launch {
            LegacyHelper.migrate().exceptionOrNull()?.let { error ->
                Logger.warn("Main", "Legacy macOS helper migration failed: ${error.message}")
                withContext(Dispatchers.Main) {
                    LegacyHelper.cleanUp()
                }
            }
        }
    } else {
        null
    }

    // The wake listener forwards to TunnelService.onSystemWake, and reopen events (such as
    // activating the app again) show the main window. Any exception during registration is only
    // logged, and startup continues.
    if (Platform.isMac() && Desktop.isDesktopSupported()) {
        try {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {
                desktop.addAppEventListener(object : SystemSleepListener {
                    override fun systemAboutToSleep(e: SystemSleepEvent) {}
                    override fun systemAwoke(e: SystemSleepEvent) { TunnelService.onSystemWake() }
                })
            }
            if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
                desktop.addAppEventListener(AppReopenedListener {
                    Logger.info("Main", "macOS reopen: showing main window")
                    InstanceGate.showMainWindow()
                })
            } else {
                Logger.warn("Main", "macOS reopen events are not supported by this runtime")
            }
        } catch (e: Exception) {
            Logger.warn("Main", "Failed to register macOS reopen handler: ${e.message}")
        }
    }

    // The deferred is completed even when init throws (an exception or an error such as a missing
    // native library), so deep-link readiness and auto-connect, which await it, still go ahead.
    val coreInitDone = CompletableDeferred<Unit>()
    // The init runs on a plain thread started from main, so the thread is non-daemon and keeps the
    // JVM alive until init returns. Catching Throwable, not Exception, is what lets errors also
    // complete the deferred.
    Thread {
        try {
            IncyCore.init()
            coreInitDone.complete(Unit)
        } catch (e: Throwable) {
            System.err.println("[Main] IncyCore init failed: ${e.message}")
            coreInitDone.complete(Unit)
        }
    }.start()

    // startListener is called before registerScheme on this thread. Because the thread is a
    // daemon, it does not hold the JVM open if the app exits first.
    Thread({
        InstanceGate.startListener()
        InstanceGate.registerScheme()
    }, "UrlSchemeRegistration").apply { isDaemon = true }.start()

    // This runs before startKoin, so it finishes before any Koin-provided component is created.
    KeyringMigration.migrateToKeyring()
    org.koin.core.context.startKoin {
        modules(DiModule.create())
    }

    // Both are resolved eagerly because the migrations, the repair thread and AppContent all take
    // them as arguments.
    val appHost = KoinJavaComponent.get<AppHost>(AppHost::class.java)
    val preferencesManager = KoinJavaComponent.get<PreferencesManager>(PreferencesManager::class.java)

    // Repair the OS launch-at-login registration in the background.
    Thread {
        try {
            // runBlocking is confined to this daemon thread, so the suspend call does not hold up
            // the main startup path. Failures are only logged.
            runBlocking { preferencesManager.repairStartup() }
        } catch (e: Exception) {
            Logger.warn("Autostart", "Startup repair failed: ${e.message}")
        }
    }.apply { isDaemon = true }.start()

    // This runs synchronously on the startup thread, so the UI built below reads the
    // already-migrated values.
    runPreferenceMigrations(preferencesManager)

    // Resolved only for its creation; the instance is not used here.
    KoinJavaComponent.get<StorageInit>(StorageInit::class.java)

    val subscriptionRepo = KoinJavaComponent.get<SubscriptionRepository>(SubscriptionRepository::class.java)
    // purgeStale failing does not stop the refresh pass. The subscription list is a single
    // snapshot taken with first(). An exception from any refresh ends the loop for the remaining
    // subscriptions and is swallowed.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            subscriptionRepo.purgeStale()
        } catch (_: Exception) { }
        // Reconnect every subscription that has no cached config yet.
        try {
            val repo = KoinJavaComponent.get<SubscriptionSource>(SubscriptionSource::class.java)
            repo.subscriptionsFlow().first().forEach { sub ->
                if (sub.cachedConfig() == null) {
                    subscriptionRepo.refresh(sub)
                }
            }
        } catch (_: Exception) { }
    }

    // Pings the server list on launch when the setting is on.
    CoroutineScope(Dispatchers.IO).launch {
        // This waits 1500 ms before starting ConfigSync and RouteBootstrap. Only the ping step is
        // inside the try, and its failure is logged as a warning.
        delay(1500)
        KoinJavaComponent.get<ConfigSync>(ConfigSync::class.java).start()
        KoinJavaComponent.get<RouteBootstrap>(RouteBootstrap::class.java).start()
        try {
            if (preferencesManager.isPingOnLaunchEnabled().first()) {
                KoinJavaComponent.get<ConfigActions>(ConfigActions::class.java).ping()
            }
        } catch (e: Exception) {
            Logger.warn("Main", "Ping-on-launch failed: ${e.message}")
        }
    }

    val deepLinks = KoinJavaComponent.get<DeepLinkHandler>(DeepLinkHandler::class.java)
    // lazy defers resolving ConfigActions until the first checkReady or apply call, and that same
    // instance is reused for both.
    val launchActions =
        lazy {
            KoinJavaComponent.get<ConfigActions>(ConfigActions::class.java)
        }
    // checkReady calls prepare first, then suspends until core init has finished (even if it
    // failed), then waits for the macOS migration job when there is one.
    deepLinks.start(
        checkReady = {
            launchActions.value.prepare()
            coreInitDone.await()
            legacyMigration?.join()
        },
        apply = { config ->
            launchActions.value.apply(config)
        },
    )

    // Each startup argument containing "://" is handled in order. The main window is shown once if
    // there was at least one such link.
    args.filter { it.contains("://") }.forEach { rawLink ->
        Logger.info("Main", "Processing startup deep link: ${DeepLinkHandler.normalize(rawLink)}")
        deepLinks.handle(rawLink)
    }
    if (args.any { it.contains("://") }) {
        InstanceGate.showMainWindow()
    }

    // Links forwarded from later launches arrive through InstanceGate.events and go to
    // handleEvent, not handle. The collector runs on an unowned scope for the life of the process.
    CoroutineScope(Dispatchers.IO).launch {
        InstanceGate.events().collect { rawLink ->
            deepLinks.handleEvent(rawLink)
        }
    }

    CoroutineScope(Dispatchers.IO).launch {
        // Only a true emission clears the pending deep-link flag in preferences; false emissions
        // are ignored.
        deepLinks.state().collect { completed ->
            if (completed) {
                preferencesManager.setDeepLinkPending(false)
            }
        }
    }

    // macOS delivers URL-scheme launches as OpenURI events.
    if (Platform.isMac()) {
        try {
            // Each OpenURI event takes the same path as a startup link: handle the link, then show
            // the main window.
            Desktop.getDesktop().setOpenURIHandler { event ->
                val rawLink = event.uri.toString()
                Logger.info("Main", "macOS OpenURI event: ${DeepLinkHandler.normalize(rawLink)}")
                deepLinks.handle(rawLink)
                InstanceGate.showMainWindow()
            }
        } catch (e: Exception) {
            Logger.warn("Main", "Failed to register macOS URI handler: ${e.message}")
        }
    }

    CoroutineScope(Dispatchers.IO).launch {
        try {
            // This waits for the same two gates as deep links. The tunnel state is read once, so
            // if a deep link has already moved the tunnel out of DISCONNECTED, auto-connect is
            // skipped. If lastConfig takes longer than 3000 ms (for example 4 s),
            // withTimeoutOrNull returns null and no connection is attempted. Otherwise apply runs
            // on the Main dispatcher.
            coreInitDone.await()
            legacyMigration?.join()
            val configActions = KoinJavaComponent.get<ConfigActions>(ConfigActions::class.java)
            // Auto-connect only when enabled and no tunnel is up yet.
            val enabled = preferencesManager.autoConnectFlow().first()
            if (enabled && TunnelService.state.value == ConnectionState.DISCONNECTED) {
                val lastConfig = withTimeoutOrNull(3_000) {
                    configActions.lastConfig()
                }
                if (lastConfig != null) {
                    withContext(Dispatchers.Main) {
                        configActions.apply(lastConfig)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error("Main", "Auto-connect failed: ${e.message}")
        }
    }

    CoroutineScope(Dispatchers.IO).launch {
        try {
            // A failure is written only to stderr; on Windows that is incy.log, because of the
            // redirect above.
            KoinJavaComponent.get<GeoDownloader>(GeoDownloader::class.java).download()
        } catch (e: Exception) {
            System.err.println("[Main] Error downloading geo files: ${e.message}")
        }
    }

    // Each step has its own try, so AppTeardown is still referenced when TunnelService.shutdown
    // throws.
    Runtime.getRuntime().addShutdownHook(Thread {
        try {
            TunnelService.shutdown()
        } catch (_: Exception) {}
        try {
            // Referencing the object runs its initializer.
            AppTeardown
        } catch (_: Exception) {}
    })

    // AppContent is the root composable. This call returns only after exitApplication or after the
    // last window is closed.
    application {
        AppContent(preferencesManager, args, appHost)
    }
}

/** Main's one-time settings migrations, each behind a marker file in configDir. */
internal fun runPreferenceMigrations(preferencesManager: PreferencesManager) {
    try {
        // The marker file is created only after the block succeeds, so if reading or writing the
        // preference throws, the migration is tried again on the next start. A stored "ipv4"
        // becomes "auto"; any other value is left as it is.
        val migrationFile = File(GeoAssets.configDir, ".preferred_ip_type_auto_migrated")
        if (!migrationFile.exists()) {
            runBlocking {
                val current = preferencesManager.preferredIpTypeFlow().first()
                if (current == "ipv4") {
                    preferencesManager.setPreferredIpType("auto")
                }
            }
            migrationFile.parentFile?.mkdirs()
            migrationFile.createNewFile()
        }
    } catch (e: Exception) {
        System.err.println("[Main] preferredIPType migration failed: ${e.message}")
    }

    try {
        // Same marker scheme: a stored false becomes true once. Because the marker then exists, a
        // user who later sets it back to false keeps that choice.
        val migrationFile = File(GeoAssets.configDir, ".capture_system_dns_on_migrated")
        if (!migrationFile.exists()) {
            runBlocking {
                val current = preferencesManager.captureSystemDnsFlow().first()
                if (!current) {
                    preferencesManager.setCaptureSystemDns(true)
                }
            }
            migrationFile.parentFile?.mkdirs()
            migrationFile.createNewFile()
        }
    } catch (e: Exception) {
        System.err.println("[Main] captureSystemDns migration failed: ${e.message}")
    }
}

private fun writeStartupTrace(args: Array<String>) {
    runCatching {
        val logDir = resolveStartupTraceDir() ?: return
        logDir.mkdirs()
        val logFile = File(logDir, "incy-startup.log")
        val timestamp = LocalDateTime.now()
        // jpackage launchers set this property. Without one it is null, and the line shows
        // "launcher=null".
        val launcherPath = System.getProperty("jpackage.app-path")
        val argSummary = if (args.isEmpty()) "(none)" else args.joinToString(" | ") { argument ->
            if (argument.contains("://")) {
                "${argument.substringBefore("://")}://… (${argument.length} chars)"
            } else {
                argument.take(120) + if (argument.length > 120) "…" else ""
            }
        }
        logFile.appendText(
            "[$timestamp] main() entered, " +
                "java=${System.getProperty("java.version")}, " +
                "os=${System.getProperty("os.name")} ${System.getProperty("os.version")}, " +
                "arch=${System.getProperty("os.arch")}, " +
                "cwd=${System.getProperty("user.dir")}, " +
                "launcher=$launcherPath, " +
                "args=$argSummary\n",
        )
    }
}

/**
 * Appends the full stack trace to the same incy-startup.log as the trace. Any error while writing
 * is ignored, so logging never masks the original failure.
 */
private fun writeStartupFailure(error: Throwable) {
    runCatching {
        val logDir = resolveStartupTraceDir() ?: return
        logDir.mkdirs()
        File(logDir, "incy-startup.log").appendText(
            "[${LocalDateTime.now()}] Application startup failed\n" +
                error.stackTraceToString() + "\n",
        )
    }
}

/**
 * This does not depend on GeoAssets, so it works before platform setup. Windows is tested first
 * and uses LOCALAPPDATA\incy\cache, returning null when that variable is unset. macOS uses
 * ~/Library/Caches/incy. Other systems use $XDG_CACHE_HOME/incy, or ~/.cache/incy when that
 * variable is null or blank.
 */
private fun resolveStartupTraceDir(): File? {
    val userHome = System.getProperty("user.home") ?: return null
    return when {
        System.getProperty("os.name").lowercase().contains("win") -> {
            val localAppData = System.getenv("LOCALAPPDATA") ?: return null
            File(localAppData, "incy\\cache")
        }

        System.getProperty("os.name").lowercase().contains("mac") -> {
            File("$userHome/Library/Caches/incy")
        }

        else -> {
            val cacheHome = System.getenv("XDG_CACHE_HOME")
            if (cacheHome.isNullOrBlank()) File("$userHome/.cache/incy") else File("$cacheHome/incy")
        }
    }
}

/**
 * This scans the raw text of the preferences.json file with regexes instead of parsing JSON. For
 * example, {"hideDockIconMac": true} alone gives true, while adding "hideMenuBarIconMac": true
 * gives false. A missing file, a missing home property or a read error gives false.
 */
private fun readHideDockIconFlagSync(): Boolean {
    return try {
        val home = System.getProperty("user.home") ?: return false
        val prefsFile = File("$home/Library/Application Support/incy", "preferences.json")
        if (!prefsFile.exists()) return false
        val content = prefsFile.readText()
        // true only when the dock icon is hidden while the menu bar icon is not
        val hideDock = Regex(""""hideDockIconMac"\s*:\s*true""").containsMatchIn(content)
        val showMenuBar = !Regex(""""hideMenuBarIconMac"\s*:\s*true""").containsMatchIn(content)
        hideDock && showMenuBar
    } catch (_: Exception) {
        false
    }
}

/**
 * Returns null unless the position is absolute, the placement is Floating and the window is not
 * minimized, so a maximized, fullscreen or minimized window never overwrites the saved size. The
 * dp values are stored as plain floats and must pass isValid.
 */
private fun currentGeometry(windowState: WindowState): WindowGeometry? {
    val position = windowState.position as? WindowPosition.Absolute ?: return null
    if (windowState.placement != WindowPlacement.Floating || windowState.isMinimized) {
        return null
    }

    val geometry =
        WindowGeometry(
            width = windowState.size.width.value,
            height = windowState.size.height.value,
            x = position.x.value,
            y = position.y.value,
        )
    return geometry.takeIf { it.isValid }
}

/**
 * Looks the path up on the context class loader and returns null when the resource is absent. The
 * stream is closed by use. A decode failure in Skia is not caught here.
 */
private fun loadIcon(path: String): BitmapPainter? {
    val stream =
        Thread.currentThread().contextClassLoader.getResourceAsStream(path)
            ?: return null

    return stream.use { input ->
        BitmapPainter(
            image = Image.makeFromEncoded(input.readBytes()).toComposeImageBitmap(),
        )
    }
}

/**
 * The first composition fixes the screen layout, tray choice and startup visibility through
 * remember, while settings flows drive the theme, scale and icons. Close, tray and show requests
 * all go through the shared mainWindowVisible and focusRequests state.
 */
@Composable
private fun ApplicationScope.AppContent(
    preferencesManager: PreferencesManager,
    startupArgs: Array<String>,
    appHost: AppHost,
) {
    // Each screen's usable area is its bounds minus its insets. For example, a 1920x1080 screen at
    // 0,0 with a 40 px bottom taskbar gives Rectangle(0, 0, 1920, 1040). remember runs this once
    // per composition, not on each recomposition.
    val restoredGeometry =
        remember {
            WindowGeometryRestorer.restore(
                saved = preferencesManager.settings().savedGeometry(),
                screenBounds =
                    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
                        val bounds = device.defaultConfiguration.bounds
                        val insets: Insets = Toolkit.getDefaultToolkit().getScreenInsets(device.defaultConfiguration)
                        Rectangle(
                            bounds.x + insets.left,
                            bounds.y + insets.top,
                            bounds.width - insets.left - insets.right,
                            bounds.height - insets.top - insets.bottom,
                        )
                    },
            )
        }

    // When restore returns null, the window opens at 1000x700 dp in the platform's default
    // position. Restored values are read as dp.
    val windowState =
        rememberWindowState(
            width = restoredGeometry?.width?.dp ?: 1000.dp,
            height = restoredGeometry?.height?.dp ?: 700.dp,
            position =
                restoredGeometry?.let { geometry ->
                    WindowPosition(geometry.x.dp, geometry.y.dp)
                } ?: WindowPosition.PlatformDefault,
        )

    // Persist the geometry while the window is moved or resized.
    LaunchedEffect(windowState) {
        // snapshotFlow re-reads the geometry whenever the window state it reads changes. Maximized
        // or minimized states map to null and are filtered out, so the last floating geometry
        // stays saved.
        snapshotFlow { currentGeometry(windowState) }
            .filterNotNull()
            .collect { geometry ->
                preferencesManager.saveGeometry(geometry)
            }
    }
    // This saves the geometry once more when the window state leaves composition, covering the
    // case where the flow above has not yet emitted the final move.
    DisposableEffect(windowState) {
        onDispose {
            currentGeometry(windowState)?.let { geometry ->
                preferencesManager.saveGeometry(geometry)
            }
        }
    }

    // The dock preference counts only on macOS. When it is set, the AWT tray is treated as
    // unavailable. On Linux under Wayland, tray availability depends only on pythonAvailable,
    // whatever the dock preference says.
    val hideDockPreference = remember { Platform.isMac() && preferencesManager.settings().hideDockIcon() }
    val hideMenuBarPreference = remember { preferencesManager.settings().hideMenuBarIcon() }
    val trayAvailable = remember {
        val awtTrayAvailable = !hideDockPreference && java.awt.SystemTray.isSupported()
        if (Platform.isLinux() && LinuxSession.isWayland()) LinuxSession.pythonAvailable() else awtTrayAvailable
    }
    // The window may be hidden instead of quitting when a tray exists or the app stays in the macOS dock.
    val canHideWindow = trayAvailable || (Platform.isMac() && !hideDockPreference)

    // windowCreated starts equal to the initial visibility and is set to true the first time the
    // window becomes visible. It is never reset, so a window created once stays composed and is
    // only hidden.
    var mainWindowVisible by remember {
        mutableStateOf(
            StartupVisibility.initiallyVisible(
                args = startupArgs,
                hiddenMenuBar = hideMenuBarPreference,
                trayAvailable = trayAvailable,
            ),
        )
    }
    var windowCreated by remember { mutableStateOf(mainWindowVisible) }
    LaunchedEffect(mainWindowVisible) {
        if (mainWindowVisible) windowCreated = true
    }
    // Each increment re-runs the keyed effect inside the window that brings it to the front.
    // Starting at 0 means no forced focus on the first composition.
    var focusRequests by remember { mutableStateOf(0) }
    // Until the first value arrives, closeToTray is assumed true.
    val closeToTray by preferencesManager.closeToTrayFlow().collectAsState(initial = true)

    // Saves the geometry, shuts the tunnel down only when it is not DISCONNECTED, then exits.
    // Errors from shutdown are ignored, so exitApplication is still reached.
    val exitApp: () -> Unit =
        remember(windowState, preferencesManager, this) {
            {
                currentGeometry(windowState)?.let { geometry ->
                    preferencesManager.saveGeometry(geometry)
                }
                try {
                    if (TunnelService.state.value != ConnectionState.DISCONNECTED) {
                        TunnelService.shutdown()
                    }
                } catch (_: Exception) {}
                exitApplication()
            }
        }

    // Bring the main window forward whenever another launch asks for it.
    LaunchedEffect(Unit) {
        // This collector lives as long as AppContent. Each request makes the window visible,
        // restores it from minimized and bumps the focus counter.
        InstanceGate.showRequests().collect {
            mainWindowVisible = true
            windowState.isMinimized = false
            focusRequests++
        }
    }

    // The initial true keeps the dialog from appearing before the stored value is read.
    // showOnboarding is re-derived whenever that value changes, while onboardingAccepted lives
    // only in memory and starts false on each launch.
    val onboardingCompleted by preferencesManager.onboardingCompletedFlow().collectAsState(initial = true)
    var showOnboarding by remember(onboardingCompleted) { mutableStateOf(!onboardingCompleted) }
    var onboardingAccepted by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    val serverName by preferencesManager.serverNameFlow().collectAsState(initial = "default")
    val selectedIcon =
        remember(serverName) {
            // The serverName "default" maps to icons/icon_1.png, and any other name maps to
            // icons/<name>.png, for example "blue" gives icons/blue.png. If that resource is
            // missing, icon.png is used, and if both are missing the result is null.
            val iconResource = if (serverName == "default") "icons/icon_1.png" else "icons/$serverName.png"
            loadIcon(iconResource) ?: loadIcon("icon.png")
        }

    // Each of these is resolved from Koin once and kept across recompositions.
    val configActions = remember { KoinJavaComponent.get<ConfigActions>(ConfigActions::class.java) }
    val subscriptionsViewModel =
        remember { KoinJavaComponent.get<SubscriptionsViewModel>(SubscriptionsViewModel::class.java) }
    val settingsViewModel = remember { KoinJavaComponent.get<SettingsViewModel>(SettingsViewModel::class.java) }
    val routingViewModel = remember { KoinJavaComponent.get<RoutingViewModel>(RoutingViewModel::class.java) }
    val statsViewModel = remember { KoinJavaComponent.get<StatsViewModel>(StatsViewModel::class.java) }
    val logsViewModel = remember { KoinJavaComponent.get<LogsViewModel>(LogsViewModel::class.java) }

    // trayAvailable is fixed at the first composition, so the tray is either present or absent for
    // the whole run.
    if (trayAvailable) {
        val themeName by settingsViewModel.themeName().collectAsState()
        val autoConnectEnabled by settingsViewModel.autoConnectEnabled().collectAsState()
        val trayLabelsVisible by settingsViewModel.trayLabelsVisible().collectAsState()
        AppTheme(themeName) {
            val onOpen: () -> Unit =
                remember(windowState) {
                    {
                        mainWindowVisible = true
                        windowState.isMinimized = false
                        focusRequests++
                    }
                }
            val onConnect: () -> Unit =
                remember(configActions, windowState) {
                    {
                        // With a selected config, the tray applies it directly. With none, it
                        // opens and focuses the main window instead.
                        val config = configActions.selectedConfig().value
                        if (config != null) {
                            configActions.apply(config)
                        } else {
                            mainWindowVisible = true
                            windowState.isMinimized = false
                            focusRequests++
                        }
                    }
                }
            val onAutoConnectChange: (Boolean) -> Unit =
                remember(settingsViewModel) {
                    { enabled -> settingsViewModel.setAutoConnectEnabled(enabled) }
                }
            SystemTray(
                this@AppContent,
                selectedIcon,
                trayLabelsVisible,
                onOpen,
                onConnect,
                autoConnectEnabled,
                onAutoConnectChange,
                exitApp,
            )
        }
    }

    val connectionState by TunnelService.state.collectAsState()
    // The status icon is rebuilt only when the connection state changes. If createStatusIcon
    // returns null, the window falls back to the server icon.
    val statusIcon = remember(connectionState) { createStatusIcon(connectionState, 32) }
    val windowIcon: Painter? = statusIcon ?: selectedIcon

    val isWindows = Platform.isWindows()
    // The window is recreated when the icon set changes.
    key(serverName) {
        // On Windows the window is only created once it has been shown.
        if (!Platform.isWindows() || mainWindowVisible || windowCreated) {
            // Closing hides the window only when close-to-tray is on and the window can be hidden.
            // Otherwise it goes through exitApp. On Windows the frame is undecorated, and TitleBar
            // below applies the same close rule.
            Window(
                onCloseRequest = {
                    if (closeToTray && canHideWindow) {
                        mainWindowVisible = false
                    } else {
                        exitApp()
                    }
                },
                state = windowState,
                visible = mainWindowVisible,
                title = "INCY",
                icon = windowIcon,
                undecorated = isWindows,
                transparent = false,
                resizable = true,
                onPreviewKeyEvent = { event -> configActions.handleKeyEvent(event) },
            ) {
                // The guard skips the first composition. A window recreated by key(serverName)
                // after any earlier request has a count above zero, so it is also brought to the
                // front.
                LaunchedEffect(focusRequests) {
                    if (focusRequests > 0) {
                        window.toFront()
                        window.requestFocus()
                    }
                }
                // The tracker is seeded from window.isFocused because the listener reports only
                // changes. The listener is removed on dispose, so a recreated window does not
                // leave the old one registered.
                DisposableEffect(window) {
                    val focusListener = object : WindowFocusListener {
                        override fun windowGainedFocus(e: WindowEvent?) {
                            WindowFocusTracker.setFocused(true)
                        }

                        override fun windowLostFocus(e: WindowEvent?) {
                            WindowFocusTracker.setFocused(false)
                        }
                    }
                    window.addWindowFocusListener(focusListener)
                    WindowFocusTracker.setFocused(window.isFocused)
                    onDispose {
                        window.removeWindowFocusListener(focusListener)
                    }
                }
                if (Platform.isMac()) {
                    LaunchedEffect(serverName) {
                        MacDockManager.updateIcon(serverName)
                    }
                }

                val themeName by settingsViewModel.themeName().collectAsState()
                val highContrast by settingsViewModel.highContrast().collectAsState()
                val uiScale by settingsViewModel.uiScale().collectAsState()
                // The minimum size follows the UI scale percentage.
                val scale = uiScale / 100f
                // This is reassigned on every recomposition. For example, a uiScale of 150 gives a
                // minimum size of 570x630, and 100 gives 380x420.
                window.minimumSize = Dimension((380f * scale).toInt(), (420f * scale).toInt())
                val density = LocalDensity.current
                // Only the density is scaled; the font scale is kept. For example, a base density
                // of 2.0 at uiScale 125 becomes 2.5.
                val scaledDensity =
                    remember(uiScale, density) {
                        Density(density.density * (uiScale / 100f), density.fontScale)
                    }
                val compactLayout by settingsViewModel.compactLayout().collectAsState()

                CompositionLocalProvider(
                    LocalDensity provides scaledDensity,
                    LocalCompactLayout provides compactLayout,
                ) {
                    AppTheme(themeName) {
                        ProvideAppColors(appHost, highContrast) {
                            val colors = LocalAppColors.current
                            LaunchedEffect(colors.background) {
                                // The AWT window background follows the theme background, keeping
                                // its alpha because the Color is built with hasAlpha set to true.
                                window.background = java.awt.Color(colors.background.toArgb(), true)
                            }
                            Column(Modifier.fillMaxSize()) {
                                if (isWindows) {
                                    TitleBar(this@Window, windowState, {
                                        if (closeToTray && canHideWindow) {
                                            mainWindowVisible = false
                                        } else {
                                            exitApp()
                                        }
                                    })
                                }
                                Box(Modifier.weight(1f).fillMaxSize()) {
                                    MainScreen(
                                        configActions,
                                        subscriptionsViewModel,
                                        settingsViewModel,
                                        appHost,
                                        routingViewModel,
                                        statsViewModel,
                                        logsViewModel,
                                        onboardingAccepted,
                                    )
                                    if (showOnboarding) {
                                        // Both accepting and declining hide the dialog at once and
                                        // mark onboarding completed, with the write launched on
                                        // the composition's scope. Only the accepted flag is
                                        // passed on to MainScreen.
                                        OnboardingDialog { accepted ->
                                            showOnboarding = false
                                            coroutineScope.launch {
                                                preferencesManager.setOnboardingCompleted(true)
                                            }
                                            onboardingAccepted = accepted
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
