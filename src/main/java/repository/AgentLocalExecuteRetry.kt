/*
 * Decides whether a failed POST is retried. Attempts 0 and 1 sleep for HttpUtils' backoff and
 * return true, while attempt 2 or a non-retryable cause stops at once.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

class AgentLocalExecuteRetry(
    private val url: String,
) {

    // Retries retryable failures at most twice, after a backoff delay
    suspend operator fun invoke(cause: Throwable, attempt: Long): Boolean {
        if (!HttpUtils.isRetryable(cause) || attempt >= 2L) return false
        val delayMs = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}")
        delay(delayMs)
        return true
    }
}
