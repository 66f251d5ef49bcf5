package llc.itdev.incy.util

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object TaskRunner {
    /**
     * Runs [block] for every item, at most [maxConcurrency] at a time, and returns the results in
     * the items' order. An item whose block throws gets [errorProvider]'s result instead.
     */
    suspend fun <T, R> runAll(
        items: List<T>,
        maxConcurrency: Int,
        block: suspend (T) -> R,
        errorProvider: (T, Throwable) -> R,
    ): List<R> = coroutineScope {
        val permits = Semaphore(maxConcurrency.coerceAtLeast(1))
        items.map { item ->
            async {
                permits.withPermit {
                    try {
                        block(item)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        errorProvider(item, e)
                    }
                }
            }
        }.awaitAll()
    }

    /**
     * Runs [block] for every item, at most [maxParallel] at a time, and hands each result to
     * [onResult] as soon as it is ready, one at a time, in this coroutine.
     */
    suspend fun <T, R> runParallel(
        items: List<T>,
        maxParallel: Int,
        block: suspend (T) -> R,
        onResult: suspend (R) -> Unit,
    ) = coroutineScope {
        val permits = Semaphore(maxParallel.coerceAtLeast(1))
        val results = Channel<R>(Channel.UNLIMITED)
        items.forEach { item ->
            launch { results.send(permits.withPermit { block(item) }) }
        }
        repeat(items.size) { onResult(results.receive()) }
    }
}
