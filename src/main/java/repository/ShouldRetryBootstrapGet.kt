package repository

import kotlinx.coroutines.delay
import net.HttpUtils

/**
 * Waits for the backoff delay and returns true while the error is retryable
 * and fewer than two retries have been made.
 */
private suspend fun shouldRetryBootstrapGet(
    error: Throwable,
    attempt: Long,
    url: String
): Boolean {
    // Attempts 0 and 1 may retry; from 2 on it stops, allowing at most three requests.
    if (!HttpUtils.isRetryable(error) || attempt >= 2) return false
    val delayMs = HttpUtils.computeBackoffMillis(attempt)
    println(
        "HttpUtils: HTTP GET retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${error.javaClass.simpleName}: ${error.message}"
    )
    delay(delayMs)
    return true
}
