/*
 * Adapts the handle's cancel into a plain () -> Unit callback.
 */
package llc.itdev.incy.vpn

import llc.itdev.incy.service.ConnectionHandle

internal class CancelRef(private val receiver: ConnectionHandle) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
