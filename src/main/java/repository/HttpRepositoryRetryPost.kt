package repository

import kotlinx.coroutines.delay
import net.HttpUtils

// Retries retryable failures at most twice, waiting the computed backoff first
internal suspend fun retryPostOnError(url: String, cause: Throwable, attempt: Long): Boolean {
    // Attempts count from 0, so only attempts 0 and 1 retry; true means the delay has already
    // passed.
    if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        val delayMs: Long = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=${url} cause=${cause.javaClass.simpleName}: ${cause.message}")
        delay(delayMs)
        return true
    }
    return false
}
