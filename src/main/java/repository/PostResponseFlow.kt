/*
 * Sends a POST with a JSON-serialized body through the shared HttpUtils client and emits the
 * parsed ApiResponse envelope to the collecting flow. Transport and body-read failures are logged
 * with elapsed time and the request body, then rethrown. An empty body becomes a synthetic
 * envelope carrying the HTTP status instead of an error. Parse failures are logged with the raw
 * text and rethrown, so each call either emits one item or throws.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import net.HttpUtils
import utils.AppLog

internal suspend inline fun FlowCollector<ApiResponse<Any>>.emitPostResponse(
    url: String,
    body: Any?,
    authToken: String?
) {
    val startTs = System.currentTimeMillis()
    // A null body skips serialization, so no body is set and the request log gets null.
    val bodyStr = body?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest("POST", url, authToken, body = bodyStr)
    val response = try {
        HttpUtils.getClient().post(url) {
            if (bodyStr != null) {
                setBody(bodyStr)
            }
            HttpUtils.applyHeaders(this, authToken)
        }
    } catch (e: Exception) {
        // Elapsed time is measured up to the failure, so the error log shows how long the attempt
        // ran.
        val costMs = System.currentTimeMillis() - startTs
        HttpUtils.logError("POST", url, e, costMs, bodyStr)
        throw e
    }
    // Taken before the body is read; this one value feeds both the body-read error log and the
    // response log.
    val costMs = System.currentTimeMillis() - startTs

    val respText = try {
        response.body<String>()
    } catch (e: EOFException) {
        // Empty body: build an envelope that carries the HTTP status instead
        AppLog.i("HttpUtils", "HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, costMs, bodyStr)
        throw e
    }
    HttpUtils.logResponse("POST", url, response, costMs, respText)

    runCatching {
        // The anonymous TypeReference subclass keeps the generic ApiResponse<Any> type at runtime
        // for fastjson.
        JSON.parseObject<ApiResponse<Any>>(respText, object : TypeReference<ApiResponse<Any>>() {}.type)
    }.onSuccess { emit(it) }
        .onFailure {
            HttpUtils.logParseError("POST", url, it, respText, bodyStr)
            // Rethrowing after logging passes the parse failure on to the flow instead of emitting
            // nothing silently.
            throw it
        }
}
