/*
 * Decides whether a failed version request is retried, sleeping a computed backoff before
 * returning true.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils
import utils.AppLog

internal suspend fun versionInfoRetryPolicy(url: String, cause: Throwable, retryCount: Long): Boolean {
    // Only counts 0 and 1 pass, so at most two retries follow the first attempt.
    if (HttpUtils.isRetryable(cause) && retryCount < 2) { // 最多重试2次（总共尝试3次）
        val delayMs = HttpUtils.computeBackoffMillis(retryCount)
        AppLog.d(tag = "HttpUtils", msg = "HTTP GET retry in ${delayMs}ms (attempt=${retryCount + 1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}")
        delay(delayMs)
        return true
    }
    return false
}
