/*
 * Sends one JSON POST as a cold Flow that emits a single parsed ApiResponse, logging the request,
 * the response and any failure through HttpUtils. The body is serialized once and reused for both
 * sending and logging. An empty body becomes a synthetic error payload carrying the HTTP status.
 * Retryable failures are retried up to twice with a computed backoff, and the final error is
 * printed and rethrown to the collector.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import java.io.EOFException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import model.ApiResponse
import net.HttpUtils

fun executePost(
    url: String,
    requestBody: Any?,
    headerValue: String
): Flow<ApiResponse<Any>> = flow {
    val startTime = System.currentTimeMillis()
    // A null request body means no body is set and null is logged.
    val requestBodyStr = requestBody?.let { JSON.toJSONString(it) }
    
    // 记录请求日志
    HttpUtils.logRequest("POST", url, headerValue, body = requestBodyStr)
    
    val response = try {
        HttpUtils.getClient().preparePost(url) {
            requestBodyStr?.let { 
                setBody(it)
            }
            HttpUtils.applyAuthorization(this, headerValue)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, System.currentTimeMillis() - startTime, requestBodyStr)
        // Rethrowing lets retryWhen decide whether to run the request again.
        throw e
    }

    val requestDuration = System.currentTimeMillis() - startTime
    
    val responseText = try {
        response.body<String>()
    } catch (eof: EOFException) {
        // An empty body is turned into a synthetic error payload carrying the HTTP status
        println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, requestDuration, requestBodyStr)
        throw e
    }
    HttpUtils.logResponse("POST", url,response, requestDuration, responseText)

    val result = runCatching {
        JSON.parseObject<ApiResponse<Any>>(responseText, object : TypeReference<ApiResponse<Any>>() {}.type)
    }
    if (result.isSuccess) {
        emit(result.getOrThrow())
    }

    // A parse failure is logged with the raw text and then rethrown, so retryWhen also sees it.
    result.exceptionOrNull()?.let { error ->
        HttpUtils.logParseError("POST", url, error, responseText, requestBodyStr)
        throw error
    }
}.retryWhen { cause, attempt ->
    if (HttpUtils.isRetryable(cause) && attempt < 2) {
        val backoffMs = HttpUtils.computeBackoffMillis(attempt)
        println("HttpUtils: HTTP POST retry in ${backoffMs}ms (attempt=${attempt+1}) url=$url cause=${cause::class.java.simpleName}: ${cause.message}")
        kotlinx.coroutines.delay(backoffMs)
        true
    } else {
        false
    }
}.catch { error ->
    println("HttpUtils: HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    // Rethrowing stops catch from swallowing the error, so it still reaches the collector.
    throw error
}
