/*
 * Decides whether a failed GET is retried, and waits out the HttpUtils backoff before it returns
 * true.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

suspend fun shouldRetryPublicAgentDetail(
    throwable: Throwable,
    retryAttempt: Long,
    url: String
): Boolean {
    // Only attempts 0 and 1 can retry, so there are at most two retries.
    if (!HttpUtils.isRetryable(throwable) || retryAttempt >= 2) {
        return false
    }

    val backoffMs = HttpUtils.computeBackoffMillis(retryAttempt)
    println(
        "HttpUtils: HTTP GET retry in ${backoffMs}ms (attempt=${retryAttempt + 1}) url=$url cause=${throwable.javaClass.simpleName}: ${throwable.message}"
    )
    delay(backoffMs)
    return true
}
