/*
 * POSTs a request body and emits the parsed ApiResponse<Any>. It serializes the body once with
 * fastjson and sends it through HttpUtils.client with authorization, timing the send. It reads the
 * reply as text with an empty-body fallback, logs it and parses it. Each failure is logged with
 * the request text, then propagates unchanged.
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

suspend fun FlowCollector<ApiResponse<Any>>.finishAgentLocalExecutePost(url: String, requestBody: Any?, token: String) {
    val startTime = System.currentTimeMillis()
    val finalDataJson = requestBody?.let { JSON.toJSONString(it) }

    HttpUtils.logRequest("POST", url, token, body = finalDataJson)

    // 发送 POST 请求
    val response = try {
        HttpUtils.client.post(url) {
            // A null requestBody sends no body, instead of the text null.
            finalDataJson?.let { setBody(it) }
            HttpUtils.applyAuthorization(this, token)
        }
    } catch (e: Exception) {
        val duration = System.currentTimeMillis() - startTime
        HttpUtils.logError("POST", url, e, duration, finalDataJson)
        // Rethrown so callers see the original exception.
        throw e
    }

    // Taken before the body read, so the logged duration excludes body transfer.
    val duration = System.currentTimeMillis() - startTime

    // 读取响应文本，空响应时按状态码构造默认 JSON
    val responseText = try {
        // An empty body raises EOFException here.
        response.body<String>()
    } catch (e: EOFException) {
        // E.g. a bodiless 204 yields code 204 in the fallback, which is not success.
        println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        // Other read failures log the pre-read duration and rethrow.
        HttpUtils.logError("POST", url, e, duration, finalDataJson)
        throw e
    }

    HttpUtils.logResponse("POST", url, response, duration, responseText)

    // 解析响应（Fastjson + TypeReference）
    val parsedResult = runCatching {
        // The anonymous subclass keeps ApiResponse<Any>'s generic type at runtime for Fastjson.
        val typeRef = object : TypeReference<ApiResponse<Any>>() {}
        val parsed: ApiResponse<Any> = JSON.parseObject(responseText, typeRef.type)
        parsed
    }

    // Emits only on success; a failed parse falls through to the throw below.
    if (parsedResult.isSuccess) {
        val result = parsedResult.getOrThrow()
        // Emitting outside runCatching keeps collector failures out of the parse-error log.
        emit(result)
    }

    // This is null on success, so the throw runs only when parsing failed.
    parsedResult.exceptionOrNull()?.let { e ->
        HttpUtils.logParseError("POST", url, e, responseText, finalDataJson)
        throw e
    }
}
