/*
 * Sends a POST through HttpUtils' shared client and turns the reply into a single ApiResponse<Any>
 * emitted into a flow. The request body is serialized to JSON text first, the request is sent, and
 * the reply is read as a string. An empty body is replaced by error JSON that carries the HTTP
 * status, and the text is then parsed with fastjson. Failures while sending, reading or parsing
 * are logged through HttpUtils with the elapsed time and payload, then rethrown to the collector.
 * The private inline overload repeats this flow with the token before the body and logs empty
 * replies through AppLog.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import java.io.EOFException
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import net.HttpUtils
import utils.AppLog

private const val TAG = "HttpUtils"

/**
 * A null requestBody sends no body at all. On success exactly one value is emitted.
 */
internal suspend fun FlowCollector<ApiResponse<Any>>.executePostFlow(url: String, requestBody: Any?, headerValue: String?) {
    val startTime: Long = System.currentTimeMillis()
    val payload: String? = requestBody?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest("POST", url, headerValue, null, payload)
    // Send errors are logged with the time elapsed until the failure, then rethrown unchanged.
    val response: HttpResponse = try {
        HttpUtils.getClient().preparePost {
            url(url)
            payload?.let {
                setBody(it)
            }
            HttpUtils.applyAuthorization(this, headerValue)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, System.currentTimeMillis() - startTime, payload)
        throw e
    }
    // Measured once the call returns, before the body is read.
    val duration: Long = System.currentTimeMillis() - startTime
    var responseBody: String
    try {
        // An EOFException here means the body was empty.
        responseBody = response.call.bodyNullable(TypeInfo(String::class, typeOf<String>())) as String
    } catch (e: EOFException) {
        // An empty body is turned into a synthetic error response carrying the HTTP status
        println("HttpUtils: HTTP POST Empty Response, url=${url}, status=${response.status.value} ${response.status.description}")
        // For status 502 this gives {"code":502,"msg":"Empty response","data":null}, so parsing
        // succeeds and the collector receives code 502 instead of an exception.
        responseBody = "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, duration, payload)
        throw e
    }
    HttpUtils.logResponse("POST", url, response, duration, responseBody)
    // Only parsing is wrapped, so an exception thrown by emit is not logged as a parse error.
    val result = runCatching {
        val parsed: ApiResponse<Any> = JSON.parseObject(responseBody, FinishAgentLocalExecuteResponseType().type)
        parsed
    }
    result.onSuccess { emit(it) }
    // Non-null only when parsing failed.
    result.exceptionOrNull()?.let { error ->
        HttpUtils.logParseError("POST", url, error, responseBody, payload)
        throw error
    }
}

/**
 * Same as the overload above, but the token comes before the body.
 */
private suspend inline fun FlowCollector<ApiResponse<Any>>.executePostFlow(url: String, token: String?, requestBody: Any?) {
    val requestStartTime = System.currentTimeMillis()
    val requestBodyString = requestBody?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest(
        method = "POST",
        url = url,
        token = token,
        body = requestBodyString
    )

    val response: HttpResponse = try {
        HttpUtils.client.preparePost(url) {
            if (requestBodyString != null) {
                setBody(requestBodyString)
            }
            HttpUtils.applyAuthorization(this, token)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, System.currentTimeMillis() - requestStartTime, requestBodyString)
        throw e
    }

    val responseTime = System.currentTimeMillis() - requestStartTime
    val textBody = try {
        response.body<String>()
    } catch (e: EOFException) {
        val msg = "Empty response"
        AppLog.e(TAG, "HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
        // Create a mock error response JSON that matches the expected type
        """{"code":${response.status.value},"msg":"$msg","data":null}"""
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, responseTime, requestBodyString)
        throw e
    }

    HttpUtils.logResponse("POST", url, response, responseTime, textBody)

    // The anonymous TypeReference subclass keeps the generic ApiResponse<Any> type for fastjson.
    val result = runCatching<ApiResponse<Any>> {
        JSON.parseObject(textBody, object : TypeReference<ApiResponse<Any>>() {}.type)
    }
    // A failed parse is logged with the raw text, and the original exception is rethrown.
    if (result.isFailure) {
        HttpUtils.logParseError("POST", url, result.exceptionOrNull()!!, textBody, requestBodyString)
        throw result.exceptionOrNull()!!
    }
    emit(result.getOrThrow())
}
