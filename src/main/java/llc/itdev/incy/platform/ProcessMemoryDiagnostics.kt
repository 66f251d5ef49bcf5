/*
 * Builds a single-line text snapshot of the current process's memory and CPU use for diagnostics.
 * JVM heap, max heap, total CPU time and the skiko render API property are always included. On
 * Windows, the working set and private commit are appended from a kernel32 call made through JNA.
 * The binding is loaded lazily once and stays null off Windows or when loading fails, and any
 * failure of the native call yields "processMemory=unavailable" instead of throwing.
 */
package llc.itdev.incy.platform

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import java.time.Duration

internal object ProcessMemoryDiagnostics {
    private val kernel32: Kernel32? by lazy {
        if (!Platform.isWindows()) {
            null
        } else {
            try {
                Native.load("kernel32", Kernel32::class.java)
            } catch (e: LinkageError) {
                null
            }
        }
    }

    fun snapshot(): String {
        val runtime = Runtime.getRuntime()
        // Used heap is allocated minus free, in MiB (1_048_576 bytes); e.g. 300 MiB allocated with
        // 120 MiB free reports 180.
        val jvmHeapMiB = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L
        val jvmMaxMiB = runtime.maxMemory() / 1_048_576L
        val cpuMillis = ProcessHandle.current().info().totalCpuDuration()
            .orElse(Duration.ZERO)
            .toMillis()
        val base = "pid=${ProcessHandle.current().pid()} " +
            "jvmHeapMiB=$jvmHeapMiB jvmMaxMiB=$jvmMaxMiB cpuTotalMs=$cpuMillis " +
            "renderApi=${System.getProperty("skiko.renderApi", "default")}"

        if (!Platform.isWindows()) {
            return base
        }

        return try {
            val api = kernel32 ?: return "$base processMemory=unavailable"
            val sizeT = Native.SIZE_T_SIZE
            // PROCESS_MEMORY_COUNTERS: two DWORDs followed by nine SIZE_T fields.
            val countersSize = 8 + sizeT * 9
            Memory(countersSize.toLong()).use { counters ->
                counters.clear()
                // The first DWORD must hold the struct size so the call knows how many bytes it
                // may fill.
                counters.setInt(0, countersSize)
                // Pseudo-handle that refers to the current process.
                val currentProcess = Pointer.createConstant(-1L)
                val ok = api.K32GetProcessMemoryInfo(currentProcess, counters, countersSize)
                if (ok == 0) {
                    return "$base processMemory=unavailable"
                }

                // Field 1 sits at 8 + 1 * 8 = 16 on a 64-bit process; field 8, the ninth SIZE_T,
                // sits at 72.
                val workingSet = readSizeT(sizeT, counters, 1) / 1_048_576L
                val privateUsage = readSizeT(sizeT, counters, 8) / 1_048_576L
                "$base workingSetMiB=$workingSet privateCommitMiB=$privateUsage"
            }
        } catch (e: Exception) {
            "$base processMemory=unavailable"
        } catch (e: LinkageError) {
            "$base processMemory=unavailable"
        }
    }

    /** Reads the SIZE_T field at [field], counted after the two leading DWORDs. */
    private fun readSizeT(sizeT: Int, counters: Memory, field: Int): Long {
        val offset = 8L + field.toLong() * sizeT
        return if (sizeT == 8) {
            counters.getLong(offset)
        } else {
            // A 32-bit SIZE_T is unsigned, so the mask keeps values of 2 GiB or more from turning
            // negative.
            counters.getInt(offset).toLong() and 0xFFFF_FFFFL
        }
    }

    private interface Kernel32 : StdCallLibrary {
        fun K32GetProcessMemoryInfo(process: Pointer, counters: Pointer, size: Int): Int
    }
}
