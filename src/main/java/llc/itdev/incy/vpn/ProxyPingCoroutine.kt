/*
 * Measures latency for a list of configs and returns it keyed by config id. Configs that can't be
 * probed are saved as -1 at once. The rest are marked in the shared testingConfigIds set under the
 * repository mutex, probed in parallel and saved one by one. The finally block then unmarks them
 * and clears isTesting.
 */
package llc.itdev.incy.vpn

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.ConfigMapper
import llc.itdev.incy.util.TaskRunner

/**
 * Корутина проверки задержки для списка конфигов.
 * Возвращает задержки по id конфига.
 */
class ProxyPingCoroutine(
    private val repository: ConfigRepository,
    private val configs: List<VLESSConfig>
) {
  suspend fun run(): Map<String, Int> {
    // The timeout setting is in seconds, so a value of 5 becomes 5000 ms.
    val timeoutMs = repository.settings.pingTimeoutSeconds.first() * 1000
    val mode = repository.settings.pingMode.first()
    val proxyMirrors = repository.settings.proxyMirrors.first()

    val results = mutableMapOf<String, Int>()

    val unsupported = configs.filter { it.resolvedAddress == null && ConfigMapper.isAllocatedAddress(it.address) }
    // This filter is the exact complement of the one above, so every config lands in exactly one
    // of the two lists.
    val toTest = configs.filter { it.resolvedAddress != null || !ConfigMapper.isAllocatedAddress(it.address) }

    // Конфиги, которые нельзя проверить, сразу помечаются задержкой -1
    if (unsupported.isNotEmpty()) {
      repository.pingResultRepository.saveLatencies(unsupported.map { it.id to -1 })
    }
    for (cfg in unsupported) {
      results[cfg.id] = -1
    }

    repository.mutex.withLock {
      repository.testingConfigIds.value = repository.testingConfigIds.value + toTest.map { it.id }.toSet()
    }

    // Адрес конфига -> исходный адрес; в прокси-режимах не используется
    val mapIpToOriginalAddress = if (mode in listOf("proxy_get", "proxy_head", "incy")) {
      emptyMap()
    } else {
      ConfigMapper.originalAddresses(toTest.map { it.address })
    }

    // В прокси-режимах одновременно выполняется не больше 4 проверок, иначе 10
    val maxParallel = if (mode in listOf("proxy_get", "proxy_head", "incy")) 4 else 10

    try {
      TaskRunner.runParallel(
          toTest, maxParallel,
          { config ->
            val originalAddress = mapIpToOriginalAddress[config.address] ?: config.address
            config.id to repository.probeService.measureLatency(config, mode, timeoutMs, proxyMirrors, originalAddress)
          },
          { (id, latency) ->
            results[id] = latency
            // Each result is saved as soon as it arrives, so finished probes stay stored even if
            // the run is cancelled later.
            repository.pingResultRepository.saveLatencies(listOf(id to latency))
          })
    } finally {
      // NonCancellable lets cleanup take the mutex even after cancellation, so ids are not left
      // marked as testing; only this run's ids are removed.
      withContext(NonCancellable) {
        repository.mutex.withLock {
          repository.testingConfigIds.value = repository.testingConfigIds.value - toTest.map { it.id }.toSet()
        }
      }
      repository.isTesting.value = false
    }
    return results
  }
}
