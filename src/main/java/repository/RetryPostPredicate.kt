/*
 * Decides whether a failed POST is retried: only retryable causes on attempts 0 and 1 qualify, so
 * at most two retries happen.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils
import utils.AppLog

internal suspend inline fun retryPostPredicate(
    cause: Throwable,
    attempt: Long,
    url: String
): Boolean {
    return if (!HttpUtils.isRetryable(cause) || attempt >= 2L) {
        false
    } else {
        val delayMs = HttpUtils.computeBackoffMillis(attempt)
        AppLog.w("HttpUtils", "HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}")
        // Suspends for the backoff before returning true, so the next attempt starts only after
        // the wait.
        delay(delayMs)
        true
    }
}
