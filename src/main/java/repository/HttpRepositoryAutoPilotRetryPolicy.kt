/*
 * Decides whether a failed POST is retried, suspending for a computed backoff before returning
 * true.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

suspend fun autoPilotRetryPolicy(
    url: String,
    t: Throwable,
    attempt: Long
): Boolean {
    // Only attempts 0 and 1 can retry; attempt 2 or later, or a non-retryable error, returns false
    // with no delay.
    return if (HttpUtils.isRetryable(t) && (attempt < 2)) {
        val backoffMs = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP POST retry in ${backoffMs}ms (attempt=${attempt + 1}) url=$url cause=${t::class.java.simpleName}: ${t.message}")
        delay(backoffMs)
        true
    } else {
        false
    }
}
