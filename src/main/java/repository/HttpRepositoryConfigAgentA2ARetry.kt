/*
 * Suspends through the backoff before returning true, so true means the wait is over and the call
 * can run again at once.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

internal suspend fun shouldRetryConfigAgentA2A(
  url: String,
  cause: Throwable,
  attempt: Long,
): Boolean {
  // Only retryable causes on attempts 0 and 1 retry, so at most two retries.
  return if (HttpUtils.isRetryable(cause) && attempt < 2L) {
    val delayMs = HttpUtils.computeBackoffMillis(attempt)
    // attempt + 1 makes the logged numbers one-based.
    println("HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}")
    delay(delayMs)
    true
  } else {
    false
  }
}
