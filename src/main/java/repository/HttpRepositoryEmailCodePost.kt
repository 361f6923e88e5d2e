/*
 * Sends a JSON POST, logs the request and its outcome, parses the reply as ApiResponse<Any> and
 * emits it to the given flow collector. A retryable error is waited out with backoff before the
 * retry helper returns true. The error handler prints the failure and rethrows it.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import java.io.EOFException
import java.lang.reflect.Type
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import net.HttpUtils

/**
 * 执行POST请求
 */
private suspend fun emailCodeExecutePost(
    url: String,
    requestBody: Any?,
    authToken: String?,
    collector: FlowCollector<ApiResponse<Any>>
) {
    val start = System.currentTimeMillis()
    // Serialized once so the same string is sent and attached to every log call; a null body sends
    // no payload.
    val bodyStr = requestBody?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest("POST", url, authToken, body = bodyStr)
    // Transport failures are logged with the elapsed time, then rethrown unchanged.
    val response = try {
        HttpUtils.getClient().post {
            url(url)
            if (bodyStr != null) {
                setBody(bodyStr)
            }
            HttpUtils.applyAuthHeaders(this, authToken)
        }
    } catch (e: Exception) {
        val duration = System.currentTimeMillis() - start
        HttpUtils.logError("POST", url, e, duration, bodyStr)
        throw e
    }
    // Taken before the body is read, so the logged duration excludes reading the response text.
    val durationMs = System.currentTimeMillis() - start
    val resText = try {
        response.body<String>()
    } catch (e: EOFException) {
        // An empty body is replaced by a synthetic error response carrying the HTTP status
        val fallbackMsg = "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
        println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
        fallbackMsg
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, durationMs, bodyStr)
        throw e
    }
    HttpUtils.logResponse("POST", url, response, durationMs, resText)
    // The anonymous subclass keeps the generic argument, so Fastjson builds an ApiResponse instead
    // of a plain map.
    val responseType: Type = object : TypeReference<ApiResponse<Any>>() {}.type
    val body: ApiResponse<Any> = try {
        JSON.parseObject(resText, responseType)
    } catch (t: Throwable) {
        HttpUtils.logParseError("POST", url, t, resText, bodyStr)
        throw t
    }
    collector.emit(body)
}

private suspend fun emailCodeMaybeRetryPost(error: Throwable, attempt: Long, url: String): Boolean {
    // Only attempts 0 and 1 qualify, so at most two retries follow; at attempt 2 it returns false
    // at once, without waiting.
    return if (HttpUtils.isRetryable(error) && attempt < 2) {
        val wait = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP POST retry in ${wait}ms (attempt=${attempt + 1}) url=$url cause=${error::class.java.simpleName}: ${error.message}")
        delay(wait)
        true
    } else false
}

private fun emailCodeHandlePostFlowError(error: Throwable) {
    println("HttpUtils: HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    // Rethrowing after printing means the failure still reaches whoever collects the flow.
    throw error
}
