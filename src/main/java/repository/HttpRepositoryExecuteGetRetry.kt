/*
 * Has the FlowCollector receiver and the cause and attempt parameters of a Flow.retryWhen
 * predicate, so it can be passed straight into one.
 */
package repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import net.HttpUtils

/**
 * GET 请求的重试条件：可重试的异常最多重试 2 次，等待后返回 true
 * @param url 请求URL
 * @param cause 失败原因
 * @param attempt 已重试次数
 */
suspend fun FlowCollector<*>.shouldRetryExecuteGet(url: String, cause: Throwable, attempt: Long): Boolean {
    // Only attempts 0 and 1 pass, giving at most two retries; the wait happens here, before true
    // is returned.
    if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        val delayMs = HttpUtils.computeBackoffMillis(attempt)
        // With attempt 1 the log reads attempt=2, the last retry; attempt 2 returns false without
        // waiting.
        println("HttpUtils: HTTP GET retry in ${delayMs}ms (attempt=${attempt + 1L}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}")
        delay(delayMs)
        return true
    }
    return false
}
