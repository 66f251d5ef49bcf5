/*
 * Runs the owner's resolveFull for one config on the IO dispatcher, so the caller's dispatcher is
 * not blocked, and returns its triple unchanged.
 */
package llc.itdev.incy.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.ProxyStatus
import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.domain.model.VLESSConfig

internal class ResolveBlock(
    private val owner: ConfigActions,
    private val config: VLESSConfig,
) {
    suspend fun run(): Triple<String, TunnelMode, ProxyStatus> =
        withContext(Dispatchers.IO) { owner.resolveFull(config) }
}
