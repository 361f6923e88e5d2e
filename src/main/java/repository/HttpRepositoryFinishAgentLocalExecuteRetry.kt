/*
 * Allows another try at a failed POST only when the cause is retryable and attempt is below 2,
 * after suspending for the computed backoff.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

suspend fun shouldRetryFinishAgentLocalExecutePost(cause: Throwable, attempt: Long, url: String): Boolean {
    val retryability = HttpUtils.isRetryable(cause)
    val maxRetryCount = 2L

    if (retryability && attempt < maxRetryCount)  {
        val backoff = HttpUtils.computeBackoffMillis(attempt)

        // The logged attempt is one-based, so attempt 0 prints attempt=1.
        println(
            "HttpUtils: HTTP POST retry in ${backoff}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}"
        )
        delay(backoff)
        return true
    } else {
        return false
    }
}
