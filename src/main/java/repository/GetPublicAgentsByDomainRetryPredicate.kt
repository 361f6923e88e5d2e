/*
 * Decides whether a failed GET is retried, sleeping a computed backoff before answering yes.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

private suspend fun getPublicAgentsByDomainRetryPredicate(
    fullUrl: String,
    cause: Throwable,
    attempt: Long
): Boolean {
    // Only retryable causes with attempt 0 or 1 retry; attempt 2 or higher returns false.
    return if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        val backoffMillis = HttpUtils.computeBackoffMillis(attempt)
        println(
            "HttpUtils: HTTP GET retry in ${backoffMillis}ms (attempt=${attempt + 1}) " +
                    "url=$fullUrl cause=${cause.javaClass.simpleName}: ${cause.message}"
        )
        delay(backoffMillis)
        true
    } else {
        false
    }
}
