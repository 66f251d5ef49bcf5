/*
 * Treats an executable as the packaged Windows app only when incy.exe sits beside its config and
 * bundled JVM.
 */
package llc.itdev.incy.platform

import java.io.File

fun isWindowsAppImage(exe: File): Boolean {
    val root = exe.parentFile ?: return false
    return exe.isFile &&
        exe.name.equals("incy.exe", ignoreCase = true) &&
        File(root, "app/incy.cfg").isFile &&
        File(root, "runtime/bin/server/jvm.dll").isFile
}
