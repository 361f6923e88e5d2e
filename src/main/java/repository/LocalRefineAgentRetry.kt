/*
 * Decides whether to retry a failed POST, with attempts counted from 0. Retryable errors at index
 * 0 or 1 wait the computed backoff and return true, so there are at most two retries.
 */
package repository

import net.HttpUtils
import kotlinx.coroutines.delay

/** 判断重试并延迟 */
internal suspend inline fun localRefineAgentRetry(e: Throwable, index: Long, url: String): Boolean {
    if (HttpUtils.isRetryable(e) && index < 2L) {
        val backoff = HttpUtils.computeBackoffMillis(index)
        println("HttpUtils: HTTP POST retry in ${backoff}ms (attempt=${index + 1}) url=$url cause=${e.javaClass.simpleName}: ${e.message}")
        delay(backoff)
        return true
    }
    return false
}
