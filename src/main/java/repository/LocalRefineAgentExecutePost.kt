/*
 * Sends a POST request, logs each stage through HttpUtils, and emits the parsed
 * ApiResponse<LocalBuildResp> into the collector. Failures while sending, reading or parsing are
 * logged with the elapsed time and the request text, then rethrown. An empty body (EOFException on
 * read) becomes an error envelope, so a 404 yields {"code":404,"msg":"Empty response","data":null}
 * and one emission.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.LocalBuildResp
import net.HttpUtils

/** 处理 HTTP 请求和 body */
internal suspend inline fun FlowCollector<ApiResponse<LocalBuildResp>>.localRefineAgentExecutePost(url: String, body: Any?, authToken: String) {
    val start = System.currentTimeMillis()
    // Serialized once, so the logged text and the sent body are the same string; a null body sends
    // no body at all.
    val logBody = body?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest("POST", url, authToken, body = logBody)
    val response: HttpResponse = try {
        HttpUtils.getClient().request(url) {
            logBody?.let { setBody(it) }
            HttpUtils.applyHeaders(this, authToken)
            method = HttpMethod.Post
        }
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, System.currentTimeMillis() - start, logBody)
        throw e
    }
    // Measured before the body is read, and reused for both the read-error and response logs.
    val cost = System.currentTimeMillis() - start
    val text = try {
        response.body<String>()
    } catch (e: EOFException) {
        // An empty body is turned into an error envelope carrying the HTTP status
        println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, cost, logBody)
        throw e
    }
    HttpUtils.logResponse("POST", url, response, cost, text)
    runCatching {
        // The anonymous TypeReference subclass keeps the generic argument, so data is parsed as
        // LocalBuildResp instead of a plain map.
        JSON.parseObject<ApiResponse<LocalBuildResp>>(text,
            object : TypeReference<ApiResponse<LocalBuildResp>>() {}.type)
    }.onSuccess { parsed ->
        emit(parsed)
    }.onFailure { parseError ->
        HttpUtils.logParseError("POST", url, parseError, text, logBody)
        // Nothing is emitted on a parse failure, and the rethrow passes it to the caller.
        throw parseError
    }
}
