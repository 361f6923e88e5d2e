/*
 * Decides whether a failed GET is retried, waiting a backoff first. Attempts 0 and 1 retry;
 * attempt 2 or any non-retryable cause stops.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

suspend fun agentDetailRetry(
    cause: Throwable,
    attempt: Long,
    url: String
): Boolean {
    if (!HttpUtils.isRetryable(cause) || attempt >= 2L) return false
    val delayMs = HttpUtils.computeBackoffMillis(attempt)
    println("HttpUtils: HTTP GET retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}")
    delay(delayMs)
    return true
}
