/*
 * Decides whether a failed upload should be retried, waiting out the HttpUtils backoff first; only
 * retryable causes on attempts 0 and 1 qualify.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

suspend fun uploadImageShouldRetry(
    cause: Throwable,
    attempt: Long,
    url: String
): Boolean {
    if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        val delayMs = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}")
        delay(delayMs)
        return true
    }
    return false
}
