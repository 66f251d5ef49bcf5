/*
 * Runs the Windows TUN tunnel in a separate privileged process and relays netsh firewall commands
 * to it. start first checks that this process is the installed launcher and that the install
 * folders and binaries have trusted owners and no foreign write access. It then prefers a Windows
 * service reached through a fixed named pipe, and otherwise elevates a bundled worker with the
 * runas verb and talks to it over a per-run pipe named with a random nonce. Both paths send the
 * same framed request through exchange and read a one-byte status. The single running Lease holds
 * the pipe and, for the elevated path, the process handle, and start, stop and isRunning
 * synchronize on the object to read and change it.
 */
package llc.itdev.incy.platform

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import llc.itdev.incy.service.Logger
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit

object WindowsTunWorker {
    /**
     * Bounds each startup handshake; start computes one deadline for the service path and
     * startLease computes a fresh one after the elevation prompt returns.
     */
    private const val START_TIMEOUT_MS = 25_000L
    /**
     * Kept as Int because WaitForSingleObject takes it directly; requestServiceStop widens it for
     * its nanoTime deadline.
     */
    private const val STOP_TIMEOUT_MS = 15_000
    /**
     * Upper bounds for the config payload and for each routing data file; both must fit the 4-byte
     * length fields that exchange writes.
     */
    private const val MAX_CONFIG = 16 * 1024 * 1024
    private const val MAX_GEODATA = 32 * 1024 * 1024

    const val SERVICE_NAME = "IncyTunnel"
    const val SERVICE_PIPE = "\\\\.\\pipe\\incy-tunnel"
    /**
     * Desired-access mask passed unchanged to CreateFileW for the service pipe; the literal
     * exceeds Int.MAX_VALUE, so it is converted to a negative Int with the same bits.
     */
    const val SERVICE_PIPE_ACCESS = 0x8000_0102.toInt()
    /**
     * Header of every firewall frame; firewallRequest appends a 2-byte big-endian length and the
     * ASCII arguments.
     */
    const val FIREWALL_MAGIC = "INCY-FIREWALL/1\n"
    /**
     * Limit on the encoded argument bytes, well inside the 65535 that the 2-byte length field
     * could carry.
     */
    const val MAX_FIREWALL_REQUEST = 1024
    /**
     * Single byte written to the service pipe to request shutdown; see requestServiceStop.
     */
    const val REQUEST_STOP = 'S'
    /**
     * One deadline covers starting the service, connecting, writing the request and reading the
     * whole reply.
     */
    private const val FIREWALL_TIMEOUT_MS = 70_000L

    /**
     * Returns null when not on Windows, when this process is not the installed launcher, or when
     * the service is not installed, so callers can fall back. Every other failure, thrown errors
     * included, becomes a FirewallResult with exit code -1 and a message.
     */
    fun firewall(command: List<String>): FirewallResult? {
        if (!Platform.isWindows() || !installedLauncher()) return null
        return try {
            val request = firewallRequest(command)
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(FIREWALL_TIMEOUT_MS)
            // connectService starts the service if it is stopped and returns null only when the
            // service manager or the service cannot be found.
            val pipe = connectService(deadline) ?: return null

            try {
                // Pipe openness stands in for liveness, since there is no process handle here; a
                // false result (reply already queued) is not an error because the reply is read
                // next.
                write(pipe, deadline, request) { pipeOpen(pipe) }
                // The first reply byte selects the outcome; 'D' reuses the startup message, which
                // startupError defines for that code, so the !! holds.
                when (val kind = readExact(pipe, 1, deadline)[0].toInt().toChar()) {
                    'K' -> {
                        // Reply: 4-byte exit code, 2-byte output length, then UTF-8 output
                        val reply = ByteBuffer.wrap(readExact(pipe, 6, deadline))
                        val exitCode = reply.int
                        // Masking reads the length unsigned, so the output can be up to 65535
                        // bytes; bytes 0x80 0x00 give 32768 rather than a negative size.
                        val outputLength = reply.short.toInt() and 0xffff
                        val output = String(readExact(pipe, outputLength, deadline), Charsets.UTF_8)
                        FirewallResult(exitCode, output)
                    }
                    'X' -> FirewallResult(-1, "The INCY Tunnel service refused this firewall change")
                    'D' -> FirewallResult(-1, startupError(kind)!!)
                    else -> FirewallResult(-1, "The INCY Tunnel service could not run the firewall command")
                }
            } finally {
                // The handle is closed whether the reply was read completely or an exception
                // interrupted it.
                close(pipe)
            }
        } catch (error: Exception) {
            // Messages from error() calls along the way, such as timeouts or access denied, are
            // handed to the caller as the output text.
            FirewallResult(
                -1,
                error.message ?: "The INCY Tunnel service did not run the firewall command",
            )
        }
    }

    /**
     * Only checks that the service exists and can be opened for status queries; it does not start
     * it. Any native failure, including a library that fails to load, reads as false.
     */
    fun hasFirewallService(): Boolean {
        if (!Platform.isWindows() || !installedLauncher()) return false
        return try {
            val manager = security.OpenSCManagerW(null, null, SC_MANAGER_CONNECT) ?: return false
            try {
                val service = security.OpenServiceW(manager, WString(SERVICE_NAME), SERVICE_QUERY_STATUS)
                // The service handle is needed only for the existence test, so it is closed at
                // once.
                if (service != null) security.CloseServiceHandle(service)
                service != null
            } finally {
                security.CloseServiceHandle(manager)
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Builds the firewall frame: magic, big-endian 16-bit length, then the arguments joined by
     * newlines. The leading netsh is required but not sent, and any program= argument is reduced
     * to its bare key so its value is dropped. Example: [netsh, advfirewall, show] encodes as
     * advfirewall, newline, show, 16 bytes, so the length bytes are 0x00 0x10.
     */
    internal fun firewallRequest(command: List<String>): ByteArray {
        require(command.firstOrNull() == "netsh") {
            "Only netsh firewall commands go to the INCY Tunnel service"
        }
        val encoded = command.drop(1)
            .map { if (it.startsWith("program=")) "program=" else it }
            .joinToString("\n")
            .toByteArray(Charsets.US_ASCII)
        // Rejects an argument list that is only netsh as well as one over MAX_FIREWALL_REQUEST
        // bytes.
        require(encoded.isNotEmpty() && encoded.size <= MAX_FIREWALL_REQUEST) {
            "The firewall command is too long for the INCY Tunnel service"
        }
        // shr 8 then toByte yields the high length byte, toByte alone the low byte.
        return FIREWALL_MAGIC.toByteArray(Charsets.US_ASCII) + byteArrayOf(
            (encoded.size shr 8).toByte(),
            encoded.size.toByte(),
        ) + encoded
    }

    /**
     * True only when the running executable path equals incy.exe under the Program Files folder,
     * compared case-insensitively; a missing command path or any thrown error yields false.
     */
    private fun installedLauncher(): Boolean = runCatching {
        File(File(programFiles(), "INCY"), "incy.exe")
            .absolutePath
            .equals(ProcessHandle.current().info().command().orElse(""), ignoreCase = true)
    }.getOrDefault(false)

    private const val MISSING_INSTALL =
        "Windows TUN requires INCY installed in the standard Program Files location. " +
            "Install INCY or use local proxy mode."
    /**
     * Appended to elevation failures because elevation is only tried after connectService found no
     * service manager or no service.
     */
    private const val SERVICE_MISSING =
        "The INCY Tunnel service is not installed. Reinstall INCY to use Windows TUN without " +
            "administrator prompts."
    private const val SERVICE_DENIED =
        "Windows denied access to the INCY Tunnel service. Reinstall INCY to repair Windows TUN permissions."
    /**
     * Prefix of every worker request written by exchange.
     */
    private val MAGIC = "INCY-WORKER/1\n".toByteArray(Charsets.US_ASCII)
    /**
     * WaitForSingleObject result for a handle that is not yet signalled; isAlive treats it as
     * still running.
     */
    private const val WAIT_TIMEOUT = 0x102
    private const val ERROR_CANCELLED = 1223
    /**
     * write treats this WriteFile error as nothing accepted yet and retries instead of failing.
     */
    private const val ERROR_NO_DATA = 232
    /**
     * ConnectNamedPipe results used by connected to tell a joined client from one still awaited.
     */
    private const val ERROR_PIPE_CONNECTED = 535
    private const val ERROR_PIPE_LISTENING = 536
    private const val ERROR_FILE_NOT_FOUND = 2
    private const val ERROR_ACCESS_DENIED = 5
    private const val ERROR_PIPE_BUSY = 231
    private const val ERROR_SERVICE_ALREADY_RUNNING = 1056
    private const val ERROR_SERVICE_DISABLED = 1058
    private const val ERROR_SERVICE_DOES_NOT_EXIST = 1060
    private const val SC_MANAGER_CONNECT = 0x0001
    private const val SERVICE_QUERY_STATUS = 0x0004
    private const val SERVICE_START = 0x0010
    /**
     * Current-state values in the status block read by runningService; any other state, such as a
     * pending start, just keeps the loop polling.
     */
    private const val SERVICE_STOPPED = 1
    private const val SERVICE_RUNNING = 4
    private const val OPEN_EXISTING = 3
    private const val SECURITY_SQOS_PRESENT = 0x100000
    private const val SECURITY_IDENTIFICATION = 0x10000
    private const val PIPE_NOWAIT = 0x00000001
    /**
     * Directory attribute bit; trustedEntry compares it with the expected value, which is 0 for
     * plain files.
     */
    private const val DIRECTORY = 0x10
    // Access mask bits that allow modifying a file, its ACL or its owner
    private const val WRITES = 0x500D0156
    private const val TRUSTED_INSTALLER = "S-1-5-80-956008885-3418522649-1831038044-1853292631-2271478464"

    /**
     * One live session. pipe is cleared by stop before it waits for the worker, so a timed-out
     * wait cannot close it twice. process is null for the service path, and that is how stop and
     * isRunning tell the two paths apart.
     */
    private data class Lease(var pipe: Pointer?, val process: Pointer?)

    /**
     * Read and changed under the object's monitor by the synchronized functions; stays non-null
     * from when a session is recorded until stop completes.
     */
    private var running: Lease? = null

    /**
     * Replaces any earlier session, then tries the service first and falls back to an elevated
     * worker. The worker path is resolved and checked even on the service path because its folder
     * is compared with the active routing data folder. The serialized config is zeroed in finally
     * whether startup succeeds or fails.
     */
    @Synchronized
    fun start(configJson: String) {
        check(Platform.isWindows())
        // If shutting down the earlier session throws, start aborts before creating anything new.
        stop()
        val worker = trustedWorker()
        val payload = ConfigPreparer.prepare(configJson).toString().toByteArray(Charsets.UTF_8)
        try {
            // Requires a nonempty config of at most MAX_CONFIG bytes with no zero byte; a
            // violation throws IllegalArgumentException and the finally still clears the payload.
            require(payload.isNotEmpty() && payload.size <= MAX_CONFIG && !payload.contains(0)) {
                "Invalid INCY worker configuration size"
            }
            val dataDirectory = worker.parentFile
            // Empty arrays are sent as length 0 in the header and omitted from the body.
            val geodata = geodata(dataDirectory)
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(START_TIMEOUT_MS)
            // A non-null pipe means the service is running and its pipe server was verified; that
            // session is recorded and start returns.
            connectService(deadline)?.let { pipe ->
                startServiceLease(pipe, deadline, payload, geodata)
                return
            }
            Logger.log("WinTun", "IncyTunnel service is not installed; asking Windows to elevate the worker")
            startLease(worker, payload, geodata)
        } finally {
            payload.fill(0)
        }
    }

    /**
     * Returns geoip then geosite, in the fixed order exchange's header relies on. Both are empty
     * when the active routing data folder is the install's bin folder, and a missing file gives an
     * empty array in its slot. Reading MAX_GEODATA + 1 bytes detects an oversize file without
     * reading it all; a 40 MiB file stops at 32 MiB + 1 and fails the check.
     */
    private fun geodata(bundled: File): List<ByteArray> {
        val active = File(GeoAssets.getGeoAssetsPath()).canonicalFile
        // Canonical forms let relative paths or .. segments in either path still compare equal.
        if (active == bundled.canonicalFile) return listOf(ByteArray(0), ByteArray(0))
        return listOf("geoip.dat", "geosite.dat").map { name ->
            val file = File(active, name)
            if (!file.isFile) return@map ByteArray(0)
            file.inputStream().use { it.readNBytes(MAX_GEODATA + 1) }
                .also { check(it.size <= MAX_GEODATA) { "A routing data file exceeds the Windows TUN size limit" } }
        }
    }

    /**
     * Elevated fallback: creates a nonce-named pipe, launches the worker with runas passing this
     * process id and the nonce, waits for it to connect, confirms the client is that process and
     * runs exchange. Once running is set, failures clean up through stop so the process handle is
     * waited on and closed; before that only the pipe is closed.
     */
    private fun startLease(worker: File, payload: ByteArray, geodata: List<ByteArray>) {
        // 32 hex characters from a random UUID, giving each run its own pipe name.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val pipe = createPipe(nonce)
        var constructed = false
        try {
            // Puts the non-blocking pipe into the listening state before the worker exists; the
            // false result here is expected and ignored.
            connected(pipe)
            val process = elevate(
                worker,
                "--worker-win-tun-v1 ${kernel.GetCurrentProcessId().toUInt()}:$nonce",
            )
            // Recorded before any later step can fail so that stop can reach the process handle.
            running = Lease(pipe, process)
            constructed = true
            val processId = kernel.GetProcessId(process).also {
                if (it == 0) error("Could not identify the INCY Windows TUN worker")
            }
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(START_TIMEOUT_MS)
            // Polls ConnectNamedPipe until the worker joins, failing if the process exits or the
            // deadline passes.
            awaitWorker({ isAlive(process) }, deadline) { connected(pipe) }
            val client = IntByReference()
            // Only the launched process may be the peer; any other client that reached the pipe
            // fails startup.
            check(kernel.GetNamedPipeClientProcessId(pipe, client) != 0 && processId == client.value) {
                "Unexpected peer on the INCY Windows TUN pipe"
            }
            exchange(pipe, deadline, payload, geodata) { isAlive(process) }
        } catch (error: Exception) {
            if (constructed) {
                try {
                    stop()
                } catch (cleanup: Throwable) {
                    error.addSuppressed(cleanup)
                }
            } else {
                close(pipe)
            }
            throw error
        } catch (error: Throwable) {
            if (!constructed) close(pipe)
            throw error
        }
    }

    /**
     * Service path: records a session with no process, then runs exchange using pipe openness as
     * the liveness test. On failure stop sends the stop byte and closes the pipe.
     */
    private fun startServiceLease(pipe: Pointer, deadline: Long, payload: ByteArray, geodata: List<ByteArray>) {
        running = Lease(pipe = pipe, process = null)
        try {
            exchange(pipe, deadline, payload, geodata) { pipeOpen(pipe) }
        } catch (error: Exception) {
            try {
                stop()
            } catch (cleanup: Throwable) {
                error.addSuppressed(cleanup)
            }
            throw error
        }
    }

    /**
     * Sends MAGIC, a 12-byte header of three big-endian Int lengths (config, geoip, geosite), the
     * config, then only the non-empty routing files, and waits for the one-byte status. Example: a
     * 900-byte config with no routing data sends lengths 900, 0, 0 and no further chunks. 'R'
     * returns normally; any other byte throws with the message from startupError.
     */
    private fun exchange(
        pipe: Pointer,
        deadline: Long,
        payload: ByteArray,
        geodata: List<ByteArray>,
        alive: () -> Boolean,
    ) {
        val lengths = ByteBuffer.allocate(12)
            .putInt(payload.size)
            .putInt(geodata[0].size)
            .putInt(geodata[1].size)
            .array()
        // Stop sending as soon as the worker has queued a reply
        for (chunk in listOf(MAGIC, lengths, payload) + geodata.filter(ByteArray::isNotEmpty)) {
            // A false result means the peer already queued a reply, such as an early rejection;
            // the remaining chunks are skipped and that reply is read.
            if (!write(pipe, deadline, chunk, alive)) break
        }
        // After the last chunk the reply may not be there yet, so wait until at least one byte is
        // available.
        awaitWorker(alive, deadline) { replyQueued(pipe) }
        val read = IntByReference()
        Memory(1).use {
            // PeekNamedPipe already saw a byte, so this non-blocking read must return exactly one;
            // anything else fails startup.
            check(kernel.ReadFile(pipe, it, 1, read, null) != 0 && read.value == 1) {
                "The INCY Windows TUN worker returned no startup status"
            }
            // error() turns a non-null message into an IllegalStateException.
            startupError(it.getByte(0).toInt().toChar())?.let(::error)
        }
    }

    /**
     * Maps a one-byte status to a user message; only 'R' means success and returns null, and
     * unknown codes get a generic message. firewall also uses it for 'D'.
     */
    internal fun startupError(reply: Char): String? = when (reply) {
        'R' -> null
        'W' -> "Windows could not apply the TUN leak-protection filters. " +
            "Disconnect other VPNs and try again."
        'L' -> "Windows could not load Wintun. Reinstall INCY for your Windows architecture."
        'A' -> "Windows could not create the Wintun adapter. Restart Windows and try again."
        'B' -> "Another Windows user is connected through INCY TUN. Disconnect that session first."
        'C' -> "This configuration uses features unavailable in Windows TUN. " +
            "Use local proxy mode for this profile."
        'D' -> "The INCY Tunnel service accepts only INCY installed in Program Files from a " +
            "signed-in Windows session. Reinstall INCY."
        else -> "Ferrum could not start the Windows TUN adapter"
    }

    /**
     * Returns a verified, non-blocking pipe to the running service, or null if the service manager
     * cannot be opened or the service does not exist; access denied and other open failures throw.
     * Both service-manager handles are closed before returning, while the pipe belongs to the
     * caller.
     */
    private fun connectService(deadline: Long): Pointer? {
        val manager = security.OpenSCManagerW(
            null,
            null,
            SC_MANAGER_CONNECT,
        ) ?: return null
        try {
            val service = security.OpenServiceW(
                manager,
                WString(SERVICE_NAME),
                SERVICE_START or SERVICE_QUERY_STATUS,
            ) ?: when (Native.getLastError()) {
                ERROR_ACCESS_DENIED -> error(SERVICE_DENIED)
                ERROR_SERVICE_DOES_NOT_EXIST -> return null
                else -> error("Windows could not open the INCY Tunnel service")
            }
            try {
                // Waits for the service to run, then passes its process id so the pipe server can
                // be matched to it.
                return openServicePipe(runningService(service, deadline), deadline)
            } finally {
                security.CloseServiceHandle(service)
            }
        } finally {
            security.CloseServiceHandle(manager)
        }
    }

    /** Starts the service if needed and returns its process id once it runs. */
    private fun runningService(service: Pointer, deadline: Long): Int {
        // SERVICE_STATUS_PROCESS: current state at offset 4, process id at offset 28
        val status = Memory(36)
        try {
            // Set after one start request; seeing STOPPED again afterwards means the service
            // failed rather than never started.
            var starting = false
            val needed = IntByReference()
            while (true) {
                // Info level 0 requests the process status block, which the 36-byte buffer holds.
                check(security.QueryServiceStatusEx(service, 0, status, 36, needed) != 0) {
                    "Windows could not query the INCY Tunnel service"
                }
                when (status.getInt(4)) {
                    // Returns the service process id; openServicePipe rejects a zero id.
                    SERVICE_RUNNING -> return status.getInt(28)
                    SERVICE_STOPPED -> {
                        if (starting) error("The INCY Tunnel service stopped during startup")
                        if (security.StartServiceW(service, 0, null) == 0) {
                            when (Native.getLastError()) {
                                // A start by someone else in between is accepted; polling
                                // continues until RUNNING.
                                ERROR_SERVICE_ALREADY_RUNNING -> Unit
                                ERROR_ACCESS_DENIED -> error(SERVICE_DENIED)
                                ERROR_SERVICE_DISABLED -> error(
                                    "The INCY Tunnel service is disabled. " +
                                        "Reinstall INCY to enable Windows TUN.",
                                )
                                else -> error("Windows could not start the INCY Tunnel service")
                            }
                        }
                        starting = true
                    }
                }
                // Comparing the difference with zero keeps the check correct even if nanoTime
                // wraps.
                if (System.nanoTime() - deadline >= 0) {
                    error("The INCY Tunnel service did not start in time")
                }
                Thread.sleep(50)
            }
        } finally {
            status.close()
        }
    }

    /**
     * Opens the fixed service pipe, retrying every 50 ms while it does not exist yet or all
     * instances are busy. The handle is kept only if the pipe server's process id equals
     * servicePid, and is then switched to non-blocking mode; if either step fails it is closed
     * before rethrowing.
     */
    private fun openServicePipe(servicePid: Int, deadline: Long): Pointer? {
        while (true) {
            // The quality-of-service flags let the server identify this client but not impersonate
            // it.
            val pipe = kernel.CreateFileW(
                WString(SERVICE_PIPE),
                SERVICE_PIPE_ACCESS,
                0,
                null,
                OPEN_EXISTING,
                SECURITY_SQOS_PRESENT or SECURITY_IDENTIFICATION,
                null,
            )
            // Read right away, before another native call can replace the last error.
            val error = Native.getLastError()
            if (valid(pipe)) {
                return try {
                    val actual = IntByReference()
                    check(
                        servicePid != 0 &&
                            kernel.GetNamedPipeServerProcessId(pipe, actual) != 0 &&
                            actual.value == servicePid,
                    ) { "Unexpected server on the INCY Tunnel pipe" }
                    check(
                        kernel.SetNamedPipeHandleState(pipe, IntByReference(PIPE_NOWAIT), null, null) != 0,
                    ) { "Could not configure the INCY Tunnel pipe" }
                    pipe
                } catch (throwable: Throwable) {
                    close(pipe)
                    throw throwable
                }
            }
            // Errors other than not found or busy end the loop at once; access denied gets the
            // reinstall message.
            if (error != ERROR_FILE_NOT_FOUND && error != ERROR_PIPE_BUSY) {
                if (error == ERROR_ACCESS_DENIED) error(SERVICE_DENIED)
                error("Windows could not connect to the INCY Tunnel service")
            }
            if (System.nanoTime() - deadline >= 0) {
                error("The INCY Tunnel service did not respond in time")
            }
            Thread.sleep(50)
        }
    }

    /**
     * Sends the stop byte, then waits until the service closes its end, reading and discarding any
     * bytes it sends meanwhile. The write result is not checked. The loop ends when PeekNamedPipe
     * fails on the closed pipe, and throws if that takes longer than STOP_TIMEOUT_MS.
     */
    private fun requestServiceStop(pipe: Pointer) {
        Memory(1).use { buffer ->
            buffer.setByte(0, REQUEST_STOP.code.toByte())
            kernel.WriteFile(pipe, buffer, 1, IntByReference(), null)
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STOP_TIMEOUT_MS.toLong())
            val available = IntByReference()
            val read = IntByReference()
            // Drain the pipe until the service closes its end
            while (kernel.PeekNamedPipe(pipe, null, 0, null, available, null) != 0) {
                // One byte per pass keeps the pipe drained; the one-byte buffer is reused.
                if (available.value > 0) kernel.ReadFile(pipe, buffer, 1, read, null)
                if (System.nanoTime() - deadline >= 0) {
                    error("The INCY Windows TUN worker is still shutting down")
                }
                Thread.sleep(20)
            }
        }
    }

    /**
     * Reads exactly size bytes from a non-blocking pipe, retrying every 10 ms while no data is
     * there. A closed pipe or a passed deadline throws; size 0 returns an empty array without
     * touching the pipe.
     */
    private fun readExact(pipe: Pointer, size: Int, deadline: Long): ByteArray {
        val data = ByteArray(size)
        if (size == 0) return data
        Memory(size.toLong()).use { buffer ->
            var read = 0
            val count = IntByReference()
            while (read < size) {
                count.value = 0
                // share gives a view at the current offset, so each read appends after the bytes
                // already received.
                val pointer = buffer.share(read.toLong())
                if (kernel.ReadFile(pipe, pointer, size - read, count, null) == 0 || count.value <= 0) {
                    if (!pipeOpen(pipe)) {
                        error("The INCY Tunnel service closed the request without an answer")
                    }
                    if (System.nanoTime() - deadline >= 0) {
                        error("The INCY Tunnel service did not answer in time")
                    }
                    Thread.sleep(10)
                    continue
                }
                read += count.value
            }
            buffer.read(0, data, 0, size)
        }
        return data
    }

    /**
     * A zero-length peek succeeds while the pipe is connected and fails once the other side
     * closes, which is the liveness test for the service path.
     */
    private fun pipeOpen(pipe: Pointer): Boolean =
        kernel.PeekNamedPipe(pipe, null, 0, null, null, null) != 0

    /**
     * Elevated path: the worker process must still be running. Service path: the pipe must still
     * be open. A lease whose pipe a timed-out stop already cleared reads as not running.
     */
    @Synchronized
    fun isRunning(): Boolean {
        val lease = running ?: return false
        val pipe = lease.pipe ?: return false
        return lease.process?.let(::isAlive) ?: pipeOpen(pipe)
    }

    /**
     * Service path: clears running first, then asks the service to stop and closes the pipe even
     * if that request throws. Elevated path: closes the pipe, then waits up to STOP_TIMEOUT_MS for
     * the worker to exit. If that wait fails, running stays set with a null pipe and an open
     * process handle, so a later stop waits again.
     */
    @Synchronized
    fun stop() {
        val lease = running ?: return
        val process = lease.process
        if (process == null) {
            running = null
            lease.pipe?.let { pipe ->
                try {
                    requestServiceStop(pipe)
                } finally {
                    close(pipe)
                }
            }
            return
        }
        close(lease.pipe)
        lease.pipe = null
        check(kernel.WaitForSingleObject(process, STOP_TIMEOUT_MS) == 0) {
            "The INCY Windows TUN worker is still shutting down"
        }
        close(process)
        running = null
    }

    /**
     * Creates a single-instance, non-blocking, local-only pipe named after the nonce, with a DACL
     * built from the SDDL string. FILE_FLAG_FIRST_PIPE_INSTANCE makes creation fail if the name
     * already exists. The descriptor allocated by the conversion is freed with LocalFree whether
     * or not CreateNamedPipeW succeeds.
     */
    private fun createPipe(nonce: String): Pointer {
        val descriptor = PointerByReference()
        check(
            security.ConvertStringSecurityDescriptorToSecurityDescriptorW(
                WString("D:P(A;;GA;;;SY)(A;;GRGW;;;BA)(A;;GA;;;OW)"),
                1,
                descriptor,
                null,
            ) != 0,
        ) { "Could not initialize INCY Windows TUN pipe security" }
        // SECURITY_ATTRIBUTES: length, descriptor pointer, inherit flag
        Memory(Native.POINTER_SIZE * 3L).use { attributes ->
            attributes.clear()
            // The 32-bit length field sits at offset 0 and the descriptor pointer at one pointer
            // width, so three pointer widths cover the struct on both 32- and 64-bit layouts; the
            // cleared inherit flag leaves the handle non-inheritable.
            attributes.setInt(0, attributes.size().toInt())
            attributes.setPointer(Native.POINTER_SIZE.toLong(), descriptor.value)
            try {
                return kernel.CreateNamedPipeW(
                    WString("\\\\.\\pipe\\incy-tun-$nonce"),
                    // PIPE_ACCESS_DUPLEX | FILE_FLAG_FIRST_PIPE_INSTANCE
                    0x00080003,
                    // PIPE_NOWAIT | PIPE_REJECT_REMOTE_CLIENTS
                    PIPE_NOWAIT or 0x00000008,
                    1,
                    65536,
                    65536,
                    0,
                    attributes,
                ).also { check(valid(it)) { "Could not open the INCY Windows TUN pipe" } }!!
            } finally {
                kernel.LocalFree(descriptor.value)
            }
        }
    }

    /**
     * Non-blocking ConnectNamedPipe: success or ERROR_PIPE_CONNECTED means a client has joined,
     * ERROR_PIPE_LISTENING means none yet, and anything else throws.
     */
    private fun connected(pipe: Pointer): Boolean {
        if (kernel.ConnectNamedPipe(pipe, null) != 0) return true
        return when (Native.getLastError()) {
            ERROR_PIPE_CONNECTED -> true
            ERROR_PIPE_LISTENING -> false
            else -> error("The INCY Windows TUN pipe disconnected")
        }
    }

    /**
     * Launches the worker through ShellExecuteExW with the runas verb and a hidden window, and
     * returns its process handle. COM is uninitialized only when initialization returned a
     * non-negative result, which includes the already-initialized case. A cancelled elevation
     * prompt gets its own message.
     */
    private fun elevate(worker: File, argument: String): Pointer {
        val info = ShellExecuteInfo().apply {
            // SEE_MASK_NOCLOSEPROCESS | SEE_MASK_NOASYNC | SEE_MASK_FLAG_NO_UI
            mask = 0x540
            verb = WString("runas")
            file = WString(worker.absolutePath)
            parameters = WString(argument)
            directory = WString(worker.parent)
            show = 0
            // The size field must hold the native structure size, which JNA computes from the
            // declared fields.
            length = size()
        }
        // COINIT_APARTMENTTHREADED | COINIT_DISABLE_OLE1DDE
        val initResult = ole.CoInitializeEx(null, 0x6)
        try {
            if (shell.ShellExecuteExW(info) == 0) {
                if (Native.getLastError() == ERROR_CANCELLED) error(
                    "Windows TUN authorization was cancelled. $SERVICE_MISSING",
                )
                error("Windows could not start the INCY TUN worker. $SERVICE_MISSING")
            }
        } finally {
            if (initResult >= 0) ole.CoUninitialize()
        }
        // The process handle is filled in because of the no-close-process mask bit; a null or
        // invalid handle throws.
        return info.process?.takeIf(::valid)
            ?: error("Windows did not return the INCY TUN worker handle")
    }

    /**
     * Polls ready every 10 ms; liveness is checked before the deadline, so a dead peer is reported
     * as an exit rather than a timeout.
     */
    private fun awaitWorker(alive: () -> Boolean, deadline: Long, ready: () -> Boolean) {
        while (!ready()) {
            if (!alive()) error("The INCY Windows TUN worker exited during startup")
            if (System.nanoTime() - deadline >= 0) {
                error("The INCY Windows TUN worker did not respond in time")
            }
            Thread.sleep(10)
        }
    }

    /**
     * True only if the peer has sent at least one byte; a broken pipe also reads as false.
     */
    private fun replyQueued(pipe: Pointer): Boolean {
        val available = IntByReference()
        return kernel.PeekNamedPipe(pipe, null, 0, null, available, null) != 0 &&
            available.value > 0
    }

    /** Writes [payload] in chunks; returns false if the peer replied before everything was sent. */
    private fun write(pipe: Pointer, deadline: Long, payload: ByteArray, alive: () -> Boolean): Boolean {
        // The staging buffer is at most 64 KiB, matching createPipe's buffer sizes; larger
        // payloads are sent in several chunks.
        Memory(minOf(payload.size, 65536).toLong()).use { buffer ->
            var written = 0
            val count = IntByReference()
            try {
                while (written < payload.size) {
                    // Checked before each chunk so an early reply stops the upload.
                    if (replyQueued(pipe)) return false
                    val chunk = minOf(payload.size - written, buffer.size().toInt())
                    buffer.write(0, payload, written, chunk)
                    while (true) {
                        count.value = 0
                        val ok =
                            kernel.WriteFile(pipe, buffer, chunk, count, null) != 0
                        // ERROR_NO_DATA is retried as nothing accepted yet; any other failure
                        // aborts.
                        if (!ok && Native.getLastError() != ERROR_NO_DATA) {
                            error("The INCY Windows TUN request was interrupted")
                        }
                        // A write that accepts nothing loops until progress, a queued reply, the
                        // peer's exit or the deadline.
                        if ((ok && count.value > 0) || replyQueued(pipe)) break
                        if (!alive()) error("The INCY Windows TUN worker exited during startup")
                        if (System.nanoTime() - deadline >= 0) {
                            error("The INCY Windows TUN worker did not respond in time")
                        }
                        Thread.sleep(10)
                    }
                    // When the loop broke because of a reply, count may be 0 and the next pass
                    // returns false.
                    written += count.value
                    // Enforces the deadline between successful chunks, which the retry loop never
                    // reaches when each write succeeds at once.
                    check(System.nanoTime() - deadline < 0) { "The INCY Windows TUN request timed out" }
                }
                return true
            } finally {
                // Wipes the native staging buffer so config bytes do not remain in it.
                buffer.clear()
            }
        }
    }

    private fun isAlive(process: Pointer): Boolean =
        kernel.WaitForSingleObject(process, 0) == WAIT_TIMEOUT

    /**
     * Ignores null, zero and -1 handles, so it may be called on handles never opened or already
     * cleared.
     */
    private fun close(handle: Pointer?) {
        if (valid(handle)) kernel.CloseHandle(handle)
    }

    /**
     * -1 is the INVALID_HANDLE_VALUE that CreateFileW and CreateNamedPipeW return on failure; 0 is
     * the null handle.
     */
    private fun valid(handle: Pointer?): Boolean {
        val value = Pointer.nativeValue(handle)
        return value != 0L && value != -1L
    }

    /**
     * Requires this process to be the installed launcher, then checks each folder from Program
     * Files down to bin, plus the launcher, worker and two libraries, with trustedEntry. Any
     * failure gives the same install message; success returns the worker, whose parent start also
     * uses as the bundled data folder.
     */
    private fun trustedWorker(): File {
        val programFiles = programFiles()
        val installDirectory = File(programFiles, "INCY")
        val launcher = File(installDirectory, "incy.exe")
        if (!launcher.absolutePath.equals(ProcessHandle.current().info().command().orElse(""), ignoreCase = true)) {
            error(MISSING_INSTALL)
        }
        val appDirectory = File(installDirectory, "app")
        val resources = File(appDirectory, "resources")
        val binaryDirectory = File(resources, "bin")
        val worker = File(binaryDirectory, "incy-worker.exe")
        val directories = listOf(programFiles, installDirectory, appDirectory, resources, binaryDirectory)
        if (!directories.all { trustedEntry(it, DIRECTORY) } ||
            !listOf(
                launcher,
                worker,
                File(binaryDirectory, "incycore.dll"),
                File(binaryDirectory, "wintun.dll"),
            ).all { trustedEntry(it, 0) }
        ) error(MISSING_INSTALL)
        return worker
    }

    /**
     * Writes the folder GUID in its binary layout (a 32-bit field, two 16-bit fields, then 8 raw
     * bytes), asks Windows for the path and frees the returned wide string with CoTaskMemFree
     * after copying it; failure throws the install message.
     */
    private fun programFiles(): File {
        // FOLDERID_ProgramFiles {905E63B6-C1BF-494E-B29C-65B732D3D21A}
        Memory(16).use { id ->
            id.setInt(0, 0x905e63b6.toInt())
            id.setShort(4, 0xc1bf.toShort())
            id.setShort(6, 0x494e.toShort())
            id.write(8, byteArrayOf(0xb2.toByte(), 0x9c.toByte(), 0x65, 0xb7.toByte(), 0x32, 0xd3.toByte(), 0xd2.toByte(), 0x1a), 0, 8)
            val output = PointerByReference()
            // KF_FLAG_DONT_VERIFY
            if (shell.SHGetKnownFolderPath(id, 0x4000, null, output) != 0 || output.value == null) {
                error(MISSING_INSTALL)
            }
            return try {
                File(output.value.getWideString(0))
            } finally {
                ole.CoTaskMemFree(output.value)
            }
        }
    }

    /**
     * Accepts [path] only if it is not a reparse point, has the expected directory bit, is owned by a
     * trusted principal and grants write access to no one else.
     */
    private fun trustedEntry(path: File, expectedAttribute: Int): Boolean {
        val wide = WString(path.absolutePath)
        val attributes = kernel.GetFileAttributesW(wide)
        // A failed lookup (-1), a reparse point, or a directory bit that differs from
        // expectedAttribute rejects the path.
        if (attributes == -1 ||
            attributes and 0x400 != 0 ||
            attributes and DIRECTORY != expectedAttribute
        ) return false

        val owner = PointerByReference()
        val acl = PointerByReference()
        val descriptor = PointerByReference()
        // SE_FILE_OBJECT, OWNER_SECURITY_INFORMATION | DACL_SECURITY_INFORMATION
        if (security.GetNamedSecurityInfoW(wide, 1, 5, owner, null, acl, null, descriptor) != 0) return false
        try {
            // A null DACL grants everyone access, so it is rejected.
            val dacl = acl.value ?: return false
            if (!trustedSid(owner.value)) return false
            // The ACE count is the 16-bit field at offset 4 of the ACL header; masking reads it
            // unsigned.
            repeat(dacl.getShort(4).toInt() and 0xffff) { index ->
                val item = PointerByReference()
                if (security.GetAce(dacl, index, item) == 0) return false
                val entry = item.value
                // Deny entries can only remove access, so they are skipped; any type other than
                // allow or deny rejects the path.
                when (entry.getByte(0)) {
                    // ACCESS_DENIED_ACE_TYPE
                    1.toByte() -> Unit
                    // ACCESS_ALLOWED_ACE_TYPE
                    0.toByte() -> {
                        // Tests bit 0x08 of the ACE flags byte, the inherit-only flag referred to
                        // below.
                        val inherited = entry.getByte(1).toInt() and 0x08 != 0
                        // Allow entries hold the access mask at offset 4 and the SID at offset 8.
                        val sid = entry.share(8)
                        // An inherit-only entry for CREATOR OWNER is tolerated
                        if (entry.getInt(4) and WRITES != 0 &&
                            !trustedSid(sid) &&
                            !(inherited && security.IsWellKnownSid(sid, 3) != 0)
                        ) return false
                    }
                    else -> return false
                }
            }
            return true
        } finally {
            kernel.LocalFree(descriptor.value)
        }
    }

    /** LocalSystem, built-in Administrators or TrustedInstaller. */
    private fun trustedSid(sid: Pointer?): Boolean {
        // Checks two well-known SID types first, then compares with TRUSTED_INSTALLER converted to
        // a binary SID that is freed afterwards; a null owner or failed conversion counts as
        // untrusted.
        if (sid == null) return false
        if (security.IsWellKnownSid(sid, 22) != 0 || security.IsWellKnownSid(sid, 26) != 0) return true
        val trusted = PointerByReference()
        if (security.ConvertStringSidToSidW(WString(TRUSTED_INSTALLER), trusted) == 0) return false
        return try {
            security.EqualSid(sid, trusted.value) != 0
        } finally {
            kernel.LocalFree(trusted.value)
        }
    }

    /**
     * Each library loads on first access, so a function that returns early on a non-Windows check
     * never loads it.
     */
    private val kernel: Kernel by lazy { Native.load("kernel32", Kernel::class.java) }
    private val security: Security by lazy { Native.load("advapi32", Security::class.java) }
    private val shell: Shell by lazy { Native.load("shell32", Shell::class.java) }
    private val ole: Ole by lazy { Native.load("ole32", Ole::class.java) }

    /**
     * JNA mapping of SHELLEXECUTEINFOW; FieldOrder must match the native layout because JNA places
     * fields in that order, and process receives the launched process handle.
     */
    @Structure.FieldOrder(
        "length", "mask", "hwnd", "verb", "file", "parameters", "directory", "show",
        "instance", "idList", "className", "classKey", "hotKey", "iconOrMonitor", "process",
    )
    class ShellExecuteInfo : Structure() {
        @JvmField var length = 0
        @JvmField var mask = 0
        @JvmField var hwnd: Pointer? = null
        @JvmField var verb: WString? = null
        @JvmField var file: WString? = null
        @JvmField var parameters: WString? = null
        @JvmField var directory: WString? = null
        @JvmField var show = 0
        @JvmField var instance: Pointer? = null
        @JvmField var idList: Pointer? = null
        @JvmField var className: WString? = null
        @JvmField var classKey: Pointer? = null
        @JvmField var hotKey = 0
        @JvmField var iconOrMonitor: Pointer? = null
        @JvmField var process: Pointer? = null
    }

    /**
     * Most Int results are BOOL values where non-zero means success; Pointer results are handles
     * closed with CloseHandle.
     */
    private interface Kernel : StdCallLibrary {
        fun GetCurrentProcessId(): Int
        fun GetProcessId(process: Pointer?): Int
        fun CloseHandle(handle: Pointer?): Int
        fun WaitForSingleObject(handle: Pointer?, milliseconds: Int): Int
        fun CreateNamedPipeW(
            name: WString,
            openMode: Int,
            pipeMode: Int,
            instances: Int,
            outputBuffer: Int,
            inputBuffer: Int,
            defaultTimeout: Int,
            attributes: Pointer?,
        ): Pointer?
        fun ConnectNamedPipe(pipe: Pointer?, overlapped: Pointer?): Int
        fun GetNamedPipeClientProcessId(pipe: Pointer?, process: IntByReference?): Int
        fun GetNamedPipeServerProcessId(pipe: Pointer?, process: IntByReference?): Int
        fun CreateFileW(
            name: WString,
            access: Int,
            share: Int,
            attributes: Pointer?,
            creation: Int,
            flags: Int,
            template: Pointer?,
        ): Pointer?
        fun SetNamedPipeHandleState(
            pipe: Pointer?,
            mode: IntByReference?,
            maximumCollection: IntByReference?,
            maximumTime: IntByReference?,
        ): Int
        fun PeekNamedPipe(
            pipe: Pointer?,
            buffer: Pointer?,
            bufferSize: Int,
            read: IntByReference?,
            available: IntByReference?,
            remaining: IntByReference?,
        ): Int
        fun ReadFile(
            file: Pointer?,
            buffer: Pointer?,
            bytesToRead: Int,
            bytesRead: IntByReference?,
            overlapped: Pointer?,
        ): Int
        fun WriteFile(
            file: Pointer?,
            buffer: Pointer?,
            bytesToWrite: Int,
            bytesWritten: IntByReference?,
            overlapped: Pointer?,
        ): Int
        fun GetFileAttributesW(path: WString): Int
        fun LocalFree(memory: Pointer?): Pointer?
    }

    /**
     * COM memory and apartment calls used by elevate and programFiles.
     */
    private interface Ole : StdCallLibrary {
        fun CoTaskMemFree(memory: Pointer?)
        fun CoInitializeEx(reserved: Pointer?, concurrency: Int): Int
        fun CoUninitialize()
    }

    /**
     * Security descriptor, SID and service-control functions; most Int results are non-zero on
     * success, while GetNamedSecurityInfoW returns an error code that is 0 on success.
     */
    private interface Security : StdCallLibrary {
        fun ConvertStringSecurityDescriptorToSecurityDescriptorW(
            text: WString,
            revision: Int,
            descriptor: PointerByReference?,
            size: IntByReference?,
        ): Int
        fun GetNamedSecurityInfoW(
            name: WString,
            objectType: Int,
            securityInfo: Int,
            owner: PointerByReference?,
            group: PointerByReference?,
            dacl: PointerByReference?,
            sacl: PointerByReference?,
            descriptor: PointerByReference?,
        ): Int
        fun ConvertStringSidToSidW(text: WString, sid: PointerByReference?): Int
        fun IsWellKnownSid(sid: Pointer?, type: Int): Int
        fun EqualSid(left: Pointer?, right: Pointer?): Int
        fun GetAce(acl: Pointer?, index: Int, ace: PointerByReference?): Int
        /**
         * Handles from the service manager are released with CloseServiceHandle, not CloseHandle.
         */
        fun OpenSCManagerW(machine: WString?, database: WString?, access: Int): Pointer?
        fun OpenServiceW(manager: Pointer?, name: WString, access: Int): Pointer?
        fun StartServiceW(service: Pointer?, arguments: Int, vector: Pointer?): Int
        fun QueryServiceStatusEx(
            service: Pointer?,
            infoLevel: Int,
            buffer: Pointer?,
            bufferSize: Int,
            bytesNeeded: IntByReference?,
        ): Int
        fun CloseServiceHandle(handle: Pointer?): Int
    }

    /**
     * Shell functions for the elevated launch and for locating the Program Files folder.
     */
    private interface Shell : StdCallLibrary {
        fun ShellExecuteExW(info: ShellExecuteInfo): Int
        fun SHGetKnownFolderPath(folderId: Pointer?, flags: Int, token: Pointer?, path: PointerByReference?): Int
    }
}
