/*
 * Decides whether a failed POST is retried: if so it logs, suspends for the backoff and returns
 * true; otherwise it returns false.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

internal suspend fun retryExecutePost(
    url: String,
    cause: Throwable,
    attempt: Long
): Boolean {
    // Attempt 1 still retries; attempt 2 gives up.
    if (HttpUtils.isRetryable(cause) && attempt < 2) {
        val backoff = HttpUtils.computeBackoffMillis(attempt)
        val causeDesc = "${cause::class.java.simpleName}: ${cause.message}"
        println("HttpUtils: HTTP POST retry in ${backoff}ms (attempt=${attempt+1}) url=$url cause=$causeDesc")
        delay(backoff)
        return true
    }
    return false
}
