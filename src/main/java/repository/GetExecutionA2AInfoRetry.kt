/*
 * Answers a retry check for a failed POST; the wait happens inside invoke, so a true result means
 * the backoff is already over.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

class GetExecutionA2AInfoRetry(private val url: String) {
    /**
     * Retries only retryable causes, at most twice (attempts 0 and 1), waiting the backoff first.
     */
    suspend fun invoke(cause: Throwable, attempt: Long): Boolean {
        return if (HttpUtils.isRetryable(cause) && attempt < 2) {
            val delayMs = HttpUtils.computeBackoffMillis(attempt)
            // The logged attempt is one-based: attempt 0 prints attempt=1.
            println("HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}")
            delay(delayMs)
            true
        } else {
            false
        }
    }
}
