/*
 * Decides whether a failed POST should be retried, and waits out a backoff first.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

class HttpRepositoryRegistryChainIdRetry(private val url: String) {
    suspend operator fun invoke(cause: Throwable, attempt: Long): Boolean {
        // Only attempts 0 and 1 can retry, so at most two retries follow the first try.
        if (HttpUtils.isRetryable(cause) && attempt < 2) {
            val next = attempt + 1
            val backoff = HttpUtils.computeBackoffMillis(attempt)
            println("HttpUtils: HTTP POST retry in ${backoff}ms (attempt=${next}) url=${url} cause=${cause::class.java.simpleName}: ${cause.message}")
            delay(backoff)
            return true
        }
        return false
    }
}
