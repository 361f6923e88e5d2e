/*
 * Decides whether a failed keyword search should be retried, sleeping for the backoff before
 * returning true.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

suspend fun shouldRetryPublicAgentsByKeyword(cause: Throwable, attempt: Long, url: String): Boolean {
    // Retries happen only while attempt is below 2, so attempts 0 and 1 are retried, giving at
    // most two retries.
    val canRetry = HttpUtils.isRetryable(cause) && attempt < 2L
    if (canRetry) {
        val backoff = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP GET retry in ${backoff}ms (attempt=${attempt + 1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}")
        delay(backoff)
        return true
    }
    return false
}
