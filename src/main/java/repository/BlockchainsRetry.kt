/*
 * Decides whether a failed blockchain GET is retried: only when HttpUtils deems the cause
 * retryable and attempt is below 2, after logging and waiting a computed backoff.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

internal suspend fun shouldRetryBlockchains(
    fullUrl: String,
    cause: Throwable,
    attempt: Long
): Boolean {
    if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        val backoff = HttpUtils.computeBackoffMillis(attempt)
        // The logged attempt number is attempt plus one.
        println("HttpUtils: HTTP GET retry in ${backoff}ms (attempt=${attempt + 1}) url=$fullUrl cause=${cause::class.java.simpleName}: ${cause.message}")
        delay(backoff)
        return true
    }
    return false
}
