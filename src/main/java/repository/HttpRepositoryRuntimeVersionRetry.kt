package repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.system.RuntimeVersionResp
import net.HttpUtils

/**
 * 参数：
 * - flowCollector (FlowCollector<ApiResponse<RuntimeVersionResp>>): retryWhen 的接收者，本函数不使用。
 * - cause (Throwable): 需要判断是否可重试的异常对象。
 * - attempt (Long): 当前重试次数计数器（从 0 开始）。
 * - url (String): 用于日志的请求地址。
 * 执行流程：
 * 1) 使用 HttpUtils.isRetryable 判断异常是否可重试且重试次数未超过上限（最多 2 次）。
 * 2) 使用 HttpUtils.computeBackoffMillis 计算退避毫秒数。
 * 3) 记录重试日志（包含延迟、尝试次数、异常信息）。
 * 4) 等待延迟后返回 true 表示将执行重试。
 * - 异常捕获与安全机制：不主动抛出异常；通过 isRetryable 与 attempt 上限防止无限重试。
 * 返回结果：Boolean；true 表示将进行重试，false 表示不再重试。
 */
internal suspend fun FlowCollector<ApiResponse<RuntimeVersionResp>>.shouldRetryRuntimeVersion(cause: Throwable, attempt: Long, url: String): Boolean {
    // attempt starts at 0, so only attempts 0 and 1 pass: at most two retries, three requests in
    // total.
    val retryable = HttpUtils.isRetryable(cause) && attempt < 2
    if (!retryable) return false
    val ms = HttpUtils.computeBackoffMillis(attempt)
    // attempt+1 makes the logged retry number one-based.
    println("HttpUtils: HTTP GET retry in ${ms}ms (attempt=${attempt + 1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}")
    delay(ms)
    return true
}
