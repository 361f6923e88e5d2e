/*
 * Sends a POST with an optional JSON-serialized body and auth token, logs the request, the
 * response and the elapsed time, then parses the reply text into an ApiResponse of OAuth2TokenResp
 * and emits it to the flow collector. Transport, read and parse failures are logged and rethrown.
 * An empty body is replaced by a made-up error JSON that carries the HTTP status.
 */
package repository

import com.alibaba.fastjson.JSON
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.oauth.OAuth2TokenResp
import net.HttpUtils

internal suspend fun FlowCollector<ApiResponse<OAuth2TokenResp>>.collectOAuth2TokenPost(
    url: String,
    requestBody: Any?,
    authToken: String?
) {
    val startAt = System.currentTimeMillis()
    // The body is serialized once, so the same string is logged, sent and attached to error logs.
    val savedRequest = requestBody?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest(
        method = "POST",
        url = url,
        token = authToken,
        body = savedRequest
    )

    val response = try {
        HttpUtils.getClient().prepareRequest {
            url(url)
            if (savedRequest != null) {
                setBody(savedRequest)
            }
            HttpUtils.applyAuthorization(this, authToken)
            method = HttpMethod.Post
        }.execute()
    } catch (e: Exception) {
        val duration = System.currentTimeMillis() - startAt
        HttpUtils.logError("POST", url, e, duration, requestBody = savedRequest)
        throw e
    }

    val duration = System.currentTimeMillis() - startAt

    val text = try {
        response.body<String>()
    } catch (e: java.io.EOFException) {
        // An EOFException here means no body, so a 204 reply becomes {"code":204,"msg":"Empty
        // response","data":null}, which still parses and is emitted.
        println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
        // 返回空响应的错误信息
        """{"code":${response.status.value},"msg":"Empty response","data":null}"""
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, duration, requestBody = savedRequest)
        throw e
    }

    HttpUtils.logResponse("POST", url, response, duration, text)

    runCatching {
        // The TypeReference keeps the generic arguments that erasure would otherwise drop.
        JSON.parseObject<ApiResponse<OAuth2TokenResp>>(
            text,
            OAuth2TokenTypeReference().type
        )
    }.onSuccess { emit(it) }
        .onFailure {
            HttpUtils.logParseError("POST", url, it, responseBody = text, requestBody = savedRequest)
            throw it
        }
}
