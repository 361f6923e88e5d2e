/*
 * Retries only retryable causes while attempt is below 2, waiting the computed backoff first, so
 * attempts counted from zero allow at most two retries.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils
import utils.AppLog

/**
 * 判断是否应重试邀请列表请求；若是则等待退避时间并返回 true。
 */
internal suspend fun shouldRetryInviteCodes(cause: Throwable, attempt: Long, fullUrl: String): Boolean {
    if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        val backoff = HttpUtils.computeBackoffMillis(attempt)
        AppLog.w("HttpUtils", "HTTP GET retry in ${backoff}ms (attempt=${attempt + 1}) url=$fullUrl cause=${cause::class.java.simpleName}: ${cause.message}")
        delay(backoff)
        return true
    }
    return false
}
