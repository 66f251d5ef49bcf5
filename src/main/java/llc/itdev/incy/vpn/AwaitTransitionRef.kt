/*
 * Callable wrapper that suspends on the service's awaitTransitionComplete.
 */
package llc.itdev.incy.vpn

import llc.itdev.incy.service.TunnelService

internal class AwaitTransitionRef(private val receiver: TunnelService) {
    suspend operator fun invoke() = receiver.awaitTransitionComplete()
}
