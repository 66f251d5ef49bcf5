package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** One string value in the registry; read gives null when it is absent. */
interface RegistryValue {
    fun read(): String?

    fun write(value: String)

    fun delete()
}

/** The "INCY" value under HKCU\Software\Microsoft\Windows\CurrentVersion\Run: started at sign-in. */
class WindowsRunRegistry : RegistryValue {
    private val root = WinReg.HKEY_CURRENT_USER
    private val key = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private val name = "INCY"

    override fun read(): String? =
        if (Advapi32Util.registryValueExists(root, key, name)) Advapi32Util.registryGetStringValue(root, key, name) else null

    override fun write(value: String) = Advapi32Util.registrySetStringValue(root, key, name, value)

    override fun delete() {
        if (Advapi32Util.registryValueExists(root, key, name)) Advapi32Util.registryDeleteValue(root, key, name)
    }
}
