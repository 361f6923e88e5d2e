/*
 * Decides whether a failed download should be retried, and waits out the backoff before it returns
 * true.
 */
package repository

import kotlinx.coroutines.delay
import net.HttpUtils

/**
 * 判断当前异常是否需要重试：
 * - 若满足重试条件，则按退避时间等待后返回 true；
 * - 否则返回 false，让上层抛出异常结束流。
 */
internal suspend fun shouldRetryDownloadAgentFile(
	cause: Throwable,
	attempt: Long,
	url: String
): Boolean {
	// Only attempts 0 and 1 can retry, and only when the cause is retryable.
	if (!HttpUtils.isRetryable(cause) || attempt >= 2L) return false
	val backoff = HttpUtils.computeBackoffMillis(attempt)
	println(
		"HttpUtils: HTTP GET retry in ${backoff}ms (attempt=${attempt + 1}) url=$url cause=${cause.javaClass.simpleName}: ${cause.message}"
	)
	delay(backoff)
	return true
}
