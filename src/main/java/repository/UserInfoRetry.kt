/*
 * Decides whether a failed user-info GET is retried, waiting out a backoff before returning true.
 */
package repository

import net.HttpUtils

internal suspend fun shouldRetryUserInfo(
    url: String,
    cause: Throwable,
    attempt: Long,
): Boolean {
    // At most two retries
    if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        // Only attempts 0 and 1 qualify, and the log shows attempt+1, so attempt 0 logs attempt=1.
        val backoff = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP GET retry in ${backoff}ms (attempt=${attempt + 1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}")
        kotlinx.coroutines.delay(backoff)
        return true
    }
    return false
}
