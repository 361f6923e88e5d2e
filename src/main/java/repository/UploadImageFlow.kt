/*
 * Sends an optional JSON body as a POST request and emits the parsed upload response into the
 * collecting flow. The body is serialized once with fastjson and reused for sending and for every
 * log call. Failures while sending, reading or parsing are logged through HttpUtils and rethrown,
 * so the flow ends with that exception. An empty response body instead becomes a made-up response
 * carrying the HTTP status.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.UploadImageResp
import net.HttpUtils

suspend fun FlowCollector<ApiResponse<UploadImageResp>>.uploadImageFlow(
    url: String,
    body: Any?,
    header: String
) {
    val startTs = System.currentTimeMillis()
    // A null body stays null, so no request body is set and the logs receive null.
    val jsonBody = body?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest("POST", url, header, body = jsonBody)
    val response: HttpResponse = try {
        val client = HttpUtils.getClient()
        val builder = HttpRequestBuilder().apply {
            url(url)
            if (jsonBody != null) { setBody(jsonBody) }
            HttpUtils.applyAuthorization(this, header)
            method = HttpMethod.Post
        }
        val statement = HttpStatement(builder, client)
        statement.execute()
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, System.currentTimeMillis() - startTs, jsonBody)
        throw e
    }
    // Measured before the body is read, and reused for both the read-error log and the response
    // log.
    val durationMs = System.currentTimeMillis() - startTs
    val text: String = try {
        // A null body makes this cast throw, which the generic catch below logs and rethrows.
        response.call.bodyNullable(typeInfo<String>()) as String
    } catch (e: EOFException) {
        // 响应体为空（EOF），按实际状态码构造默认空响应以避免崩溃
        println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, durationMs, jsonBody)
        throw e
    }
    HttpUtils.logResponse("POST", url, response, durationMs, text)
    // For example, a 500 reply with an empty body arrives here as code 500, msg "Empty response"
    // and null data.
    val parsed = runCatching<ApiResponse<UploadImageResp>> {
        JSON.parseObject<ApiResponse<UploadImageResp>>(
            text,
            object : TypeReference<ApiResponse<UploadImageResp>>() {}.type
        )
    }
    parsed.onFailure { e ->
        HttpUtils.logParseError("POST", url, e, text, jsonBody)
        throw e
    }
    // A failure already rethrew inside onFailure, so getOrThrow only returns the value here.
    emit(parsed.getOrThrow())
}
