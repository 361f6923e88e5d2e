/*
 * Decides whether to retry a failed GET after waiting a computed backoff. It returns false for
 * non-retryable errors or once attempt reaches 2, so there are at most two retries.
 */
package repository

import net.HttpUtils

suspend fun retryLocalBuildAgent(
    throwable: Throwable,
    attempt: Long,
    fullUrl: String
): Boolean {
    if (!HttpUtils.isRetryable(throwable) || attempt >= 2L) {
        return false
    }
    val delay = HttpUtils.computeBackoffMillis(attempt)
    println("HttpUtils: HTTP GET retry in ${delay}ms (attempt=${attempt + 1}) url=$fullUrl cause=${throwable::class.java.simpleName}: ${throwable.message}")
    kotlinx.coroutines.delay(delay)
    return true
}
