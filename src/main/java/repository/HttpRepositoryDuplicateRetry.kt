/*
 * Inlined into each caller; the backoff for a given attempt comes from
 * HttpUtils.computeBackoffMillis, and the url and the error's class and message appear only in the
 * log line.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

/**
 * Waits and returns true only for retryable errors on attempt 0 or 1: at most two retries.
 */
public suspend inline fun retryDuplicatePost(url: String, e: Throwable, attempt: Long): Boolean {
    return if (HttpUtils.isRetryable(e) && attempt < 2) {
        val backoff = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP POST retry in ${backoff}ms (attempt=${attempt + 1}) url=$url cause=${e.javaClass.simpleName}: ${e.message}")
        delay(backoff)
        true
    } else false
}
