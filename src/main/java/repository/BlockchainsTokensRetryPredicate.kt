package repository

import kotlinx.coroutines.delay
import net.HttpUtils

/**
 * ## 重试判定
 *
 * 判断是否需要重试 (可重试错误 && 未超过最大重试次数)
 *
 * @param  url 请求 URL
 * @param  cause 请求异常
 * @param  attempt 当前尝试次数
 * @return true 表示需要重试
 */
private suspend fun blockchainsTokensRetryPredicate(
    url: String,

    cause: Throwable,

    attempt: Long
): Boolean {
    // If attempt counts from 0, as with retryWhen, this allows at most two retries.
    if (HttpUtils.isRetryable(cause) && attempt < 2) {
        val delayMs = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP GET retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}")
        // Suspends before returning true, so the next try waits out the backoff.
        delay(delayMs)
        return true
    }
    return false
}
