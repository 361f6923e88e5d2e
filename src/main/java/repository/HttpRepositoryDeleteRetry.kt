/*
 * Decides after a failed POST whether to retry, taking the same parameters as a Flow.retryWhen
 * predicate. A retryable cause waits the computed backoff and returns true.
 */
package repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import net.HttpUtils

class HttpRepositoryDeleteRetry(private val url: String) {
    suspend fun invoke(
        collector: FlowCollector<ApiResponse<Any>>,
        cause: Throwable,
        attempt: Long
    ): Boolean {
        // Only attempts 0 and 1 qualify, which allows at most two retries.
        if (HttpUtils.isRetryable(cause) && attempt < 2L) {
            val delayMs = HttpUtils.computeBackoffMillis(attempt)
            println(
                "HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}"
            )
            delay(delayMs)
            return true
        }
        return false
    }
}
