package llc.itdev.incy.service

import kotlinx.coroutines.Job

/** An in-flight connect; cancel() ends it and leaves the tunnel disconnected. */
class ConnectionHandle(private val job: Job) {
    fun cancel() {
        if (job.isActive) {
            job.cancel()
            TunnelService.shutdown()
        }
    }
}
