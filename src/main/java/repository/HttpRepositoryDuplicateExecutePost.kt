/*
 * Sends the duplicate-agent POST and emits one ApiResponse<AgentDuplicateResp>. The request is
 * assembled on a standalone HttpRequestBuilder and run as an HttpStatement on the shared client.
 * It logs the request, sends it and times the send. It then reads the text with an empty-body
 * fallback, logs the reply, parses it with fastjson and emits it. Being public inline, its body is
 * copied into each call site.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AgentDuplicateResp
import net.HttpUtils
import java.io.EOFException

/**
 * Emits exactly one parsed response; every failure is logged and rethrown to the collector.
 */
public suspend inline fun FlowCollector<ApiResponse<AgentDuplicateResp>>.emitDuplicatePost(
    url: String,
    requestBody: Any?,
    token: String,
) {
    val start = System.currentTimeMillis()
    // Serialized once so the logged text and the sent body match; a null body sends none.
    val bodyText = requestBody?.let { JSON.toJSONString(it) }

    // 日志输出：请求详情
    HttpUtils.logRequest("POST", url, token, body = bodyText)

    val resp = try {
        val httpClient = HttpUtils.getClient()
        // A fresh builder is made per call, so no request state is shared.
        val builder = HttpRequestBuilder()
        builder.url(url)
        if (bodyText != null) builder.setBody(bodyText)
        HttpUtils.applyAuthorization(builder, token)
        // The builder is read only at execute, so setting the method last still sends a POST.
        builder.method = HttpMethod.Post
        HttpStatement(builder, httpClient).execute()
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, System.currentTimeMillis() - start, bodyText)
        throw e
    }

    // Taken after the send and before the body is read.
    val duration = System.currentTimeMillis() - start

    // An empty body raises EOFException; it becomes JSON with the HTTP status as code, e.g. status
    // 204 gives code 204 and null data.
    val text = try {
        resp.call.body<String>()
    } catch (e: EOFException) {
        val status = resp.status
        val msg = "HTTP POST Empty Response, url=$url, status=${status.value} ${status.description}"
        println("HttpUtils: " + msg)
        "{\"code\":${status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        // Other read failures log the pre-read duration and the request text, then rethrow.
        HttpUtils.logError("POST", url, e, duration, bodyText)
        throw e
    }

    HttpUtils.logResponse("POST", url, resp, duration, text)

    // Rethrowing in onFailure keeps the parse error as thrown, after the raw text is logged.
    val parsed = runCatching<ApiResponse<AgentDuplicateResp>> {
        JSON.parseObject<ApiResponse<AgentDuplicateResp>>(
            text,
            object : TypeReference<ApiResponse<AgentDuplicateResp>>() {}.type
        )
    }.onFailure { e ->
        HttpUtils.logParseError("POST", url, e, text, bodyText)
        throw e
    }.getOrThrow()

    // Reached only after a successful parse, so a collector exception here is not logged as a
    // parse error.
    emit(parsed)
}
