/*
 * Decides whether a failed agent runtime GET should be retried, suspending for a backoff before
 * returning true.
 */
package repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AgentRuntimeData
import net.HttpUtils

internal suspend fun FlowCollector<ApiResponse<AgentRuntimeData>>.shouldRetryAgentRuntime(
    url: String,
    error: Throwable,
    attempt: Long
): Boolean {
    // Only attempt values 0 and 1 of a retryable error lead to a retry.
    if (!HttpUtils.isRetryable(error) || attempt >= 2L) return false
    val backoff = HttpUtils.computeBackoffMillis(attempt)
    println(
        "HttpUtils: HTTP GET retry in ${backoff}ms (attempt=${attempt + 1}) url=$url cause=${error::class.java.simpleName}: ${error.message}"
    )
    delay(backoff)
    return true
}
