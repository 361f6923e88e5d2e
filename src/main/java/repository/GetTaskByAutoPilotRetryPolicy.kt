/*
 * Decides whether a failed task fetch is retried: only retryable causes on attempts 0 and 1
 * qualify, which allows two retries. It waits a backoff computed from the attempt, then returns
 * true, otherwise false.
 */
package repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AutopilotTaskResp
import net.HttpUtils

suspend fun FlowCollector<ApiResponse<AutopilotTaskResp>>.retryTaskByAutoPilot(
    url: String,
    cause: Throwable,
    attempt: Long
): Boolean {
    // at most two retries
    return if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        val waitMillis = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP GET retry in ${waitMillis}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}")
        delay(waitMillis)
        true
    } else {
        false
    }
}
