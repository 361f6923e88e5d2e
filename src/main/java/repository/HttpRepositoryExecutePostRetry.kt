/*
 * Decides whether a failed POST gets another try, suspending for a computed backoff before
 * answering yes.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils
import utils.AppLog

private const val TAG = "HttpUtils"

private suspend fun shouldRetryPost(error: Throwable, retryAttempt: Long, url: String): Boolean {
    // Only retryAttempt 0 or 1 passes this check, so an attempt of 2 or more never retries.
    if (!HttpUtils.isRetryable(error) || retryAttempt >= 2) {
        return false
    }
    val delayMillis = HttpUtils.computeBackoffMillis(retryAttempt)
    AppLog.w(
        TAG,
        "HTTP POST retry in ${delayMillis}ms (attempt=${retryAttempt + 1}) url=$url cause=${error::class.java.simpleName}: ${error.message}"
    )
    // The delay happens here, so the caller's retry begins only after the backoff.
    delay(delayMillis)
    return true
}
