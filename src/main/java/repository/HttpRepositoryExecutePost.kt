/*
 * Runs a generic POST and emits the parsed ApiResponse<Any>. The body is serialized once with
 * fastjson for both the log and the request. The reply is read as text, replaced by a status-coded
 * envelope when empty, then logged, parsed and emitted. Each failure is logged with the request
 * text before it propagates.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import net.HttpUtils

suspend fun FlowCollector<ApiResponse<Any>>.emitExecutePost(
    url: String,
    requestBody: Any?,
    authToken: String?
) {
    val startTime = System.currentTimeMillis()

    // 记录请求日志
    val bodyString = requestBody?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest("POST", url, authToken, body = bodyString)

    val response = try {
        HttpUtils.getClient().post {
            url(url)
            if (bodyString != null) {
                setBody(bodyString)
            }
            // with makes HttpUtils the dispatch receiver, so applyAuthorization is called as an
            // extension on this request builder.
            with(HttpUtils) { applyAuthorization(authToken) }
        }
    } catch (e: Exception) {
        val duration = System.currentTimeMillis() - startTime
        // Logged with the time until the send failed, plus the request text.
        HttpUtils.logError("POST", url, e, duration, bodyString)
        throw e
    }

    // Measured before the body is read, so it excludes body download time; body-read errors reuse
    // it.
    val duration = System.currentTimeMillis() - startTime

    // An empty body (EOFException) becomes an envelope whose code is the HTTP status, so parsing
    // still yields an ApiResponse.
    val text = try {
        response.body<String>()
    } catch (e: EOFException) {
        // 响应体为空时，包装为统一错误信封
        val reason = "HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}"
        // In the fallback returned next, a bodiless 502 becomes code 502, which isSuccess reports
        // as failure.
        println("HttpUtils: $reason")
        """{"code":${response.status.value},"msg":"Empty response","data":null}"""
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, duration, bodyString)
        throw e
    }

    // 记录响应日志
    HttpUtils.logResponse("POST", url, response, duration, text)

    // The catch takes any Throwable from parsing; emit stays outside the try, so collector
    // exceptions are not logged as parse errors.
    val resp: ApiResponse<Any> = try {
        // The anonymous TypeReference keeps ApiResponse<Any> readable as a generic type at
        // runtime.
        JSON.parseObject(text, object : TypeReference<ApiResponse<Any>>() {}.type)
    } catch (t: Throwable) {
        HttpUtils.logParseError("POST", url, t, text, bodyString)
        throw t
    }
    emit(resp)
}
