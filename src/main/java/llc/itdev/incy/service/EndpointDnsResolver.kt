/*
 * Resolves a server host name into a ServerEndpoint.Resolved, or skips resolution when dynamic DNS
 * is off. Real lookups go through resolveBounded, which ServerEndpoint.resolve receives as its
 * lookup function. Each lookup runs on a small daemon thread pool. The caller waits at most five
 * seconds for it, and gets an IllegalStateException when two lookups are already in flight.
 */
package llc.itdev.incy.service

import java.net.InetAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal object EndpointDnsResolver {
    fun resolveHost(
        host: String,
        preferredAddress: String?,
        dynamicDns: Boolean,
    ): ServerEndpoint.Resolved {
        // With dynamic DNS off, no lookup runs and the host comes back as given, with a null
        // address and false.
        if (!dynamicDns) {
            return ServerEndpoint.Resolved(host, null, false)
        }
        return ServerEndpoint.resolve(host, preferredAddress, ::resolveBounded)
    }

    // At most two lookups run at once; with no queue, further submissions are rejected.
    private val dnsExecutor =
        ThreadPoolExecutor(
            0,
            2,
            30L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            { runnable -> Thread(runnable, "windows-endpoint-dns").apply { isDaemon = true } },
        )

    private fun resolveBounded(host: String): List<InetAddress> {
        val lookup: Future<List<InetAddress>> =
            try {
                // Submission fails at once while both pool threads are busy, because a
                // SynchronousQueue holds no waiting tasks.
                dnsExecutor.submit<List<InetAddress>> { lookupAllAddresses(host) }
            } catch (e: RejectedExecutionException) {
                throw IllegalStateException(
                    "Previous endpoint DNS lookups are still pending; try again shortly",
                    e,
                )
            }

        return try {
            // Blocks the caller for up to five seconds.
            lookup.get(5L, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            throw IllegalStateException("Server DNS lookup timed out before TUN startup", e)
        } catch (e: ExecutionException) {
            // Rethrows the lookup's own exception, such as an unknown-host failure, and falls back
            // to the wrapper when the cause is missing or is not an Exception.
            throw (e.cause as? Exception ?: e)
        } finally {
            // Runs on every outcome. After a result it does nothing, since the future is already
            // done; after a timeout it interrupts the worker.
            lookup.cancel(true)
        }
    }

    private fun lookupAllAddresses(host: String): List<InetAddress> =
        InetAddress.getAllByName(host).toList()
}
