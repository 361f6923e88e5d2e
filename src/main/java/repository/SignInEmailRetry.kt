package repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.user.SignInEmailResp
import net.HttpUtils

/**
 * signIn email 请求 Flow 的重试判定逻辑。
 *
 * @param cause 本次异常。
 * @param attempt 已重试次数（从 0 开始）。
 * @param url 请求 URL（用于日志）。
 * @return true 表示继续重试，false 表示不再重试。
 */
suspend fun FlowCollector<ApiResponse<SignInEmailResp>>.shouldRetrySignIn(
    cause: Throwable,
    attempt: Long,
    url: String
): Boolean {
    // attempt counts from 0, so only attempts 0 and 1 retry: at most three calls in all, each
    // retry after its backoff delay.
    if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        val delayMs = HttpUtils.computeBackoffMillis(attempt)
        println(
            "HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}"
        )
        delay(delayMs)
        return true
    }
    return false
}
