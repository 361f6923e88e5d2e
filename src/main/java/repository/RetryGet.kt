/*
 * Returns true only for retryable errors while attempt is below 2, after suspending for the
 * backoff computed from that attempt.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

internal suspend fun shouldRetryGet(e: Throwable, attempt: Long, url: String): Boolean {
    if (!HttpUtils.isRetryable(e) || attempt >= 2L) return false
    val delayMs = HttpUtils.computeBackoffMillis(attempt)
    println("HttpUtils: HTTP GET retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${e.javaClass.simpleName}: ${e.message}")
    delay(delayMs)
    return true
}
