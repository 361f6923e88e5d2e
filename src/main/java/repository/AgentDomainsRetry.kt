/*
 * Decides whether a failed GET is retried: only retryable causes on attempts 0 and 1 qualify,
 * waiting the computed backoff before returning true.
 */
package repository

import net.HttpUtils

/**
 * 重试
 */
suspend fun retryAgentDomainsGet(cause: Throwable, attempt: Long, fullUrl: String): Boolean {
    val canRetry = HttpUtils.isRetryable(cause) && attempt < 2
    if (canRetry) {
        val backoff = HttpUtils.computeBackoffMillis(attempt)
        println(
            "HttpUtils: HTTP GET retry in ${backoff}ms (attempt=${attempt + 1}) url=$fullUrl cause=${cause::class.java.simpleName}: ${cause.message}"
        )
        kotlinx.coroutines.delay(backoff)
        return true
    }
    return false
}
