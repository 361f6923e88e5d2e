package repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.SaveAgentResp
import net.HttpUtils

/**
 * Retry predicate of the saveAgent POST: retries retryable failures at most twice, after a backoff delay.
 */
fun saveAgentPostRetry(
    url: String,
): suspend FlowCollector<ApiResponse<SaveAgentResp>>.(Throwable, Long) -> Boolean = { cause, attempt ->
    if (HttpUtils.isRetryable(cause) && attempt < 2L) {
        // With attempt counted from zero, only the first two failures get a retry.
        val delayMs = HttpUtils.computeBackoffMillis(attempt)
        println(
            "HttpUtils: HTTP POST retry in ${delayMs}ms (attempt=${attempt + 1L}) url=$url cause=" +
                cause.javaClass.simpleName + ": " + cause.message
        )
        // Suspends here, so the retry starts only after the backoff.
        delay(delayMs)
        true
    } else {
        false
    }
}
