/*
 * Decides whether a failed token POST should be retried, waiting out the backoff delay before it
 * answers true.
 */
package repository

import net.HttpUtils

internal suspend fun retryOAuth2TokenPost(
    throwable: Throwable,
    attempt: Long,
    url: String
): Boolean {
    // Only attempts 0 and 1 pass, so there are at most two retries.
    if (HttpUtils.isRetryable(throwable) && attempt < 2L) {
        val delayMs = HttpUtils.computeBackoffMillis(attempt)
        println(
            "HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${throwable.javaClass.simpleName}: ${throwable.message}"
        )
        kotlinx.coroutines.delay(delayMs)
        return true
    }
    return false
}
