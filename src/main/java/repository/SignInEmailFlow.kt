/*
 * Runs one signIn email POST and emits the parsed ApiResponse to the collector. Control passes in
 * order through serialization, request logging, execution, reading the body as text, response
 * logging and fastjson parsing. Each stage logs through HttpUtils and rethrows on failure, so
 * nothing is emitted unless every stage succeeds. An empty body becomes a made-up JSON envelope
 * that carries the HTTP status code.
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
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.user.SignInEmailResp
import net.HttpUtils

/**
 * emit signIn email Flow 数据至收集方。
 *
 * 该函数负责执行 HTTP 请求并将解析后的 [ApiResponse] 对象 emit 到下游收集器，
 * 请求、读取或解析失败时记录日志后重新抛出异常。
 *
 * @param url 请求 URL。
 * @param requestBody 请求体对象（非空时序列化为 JSON）。
 * @param authToken 授权令牌。
 */
suspend fun FlowCollector<ApiResponse<SignInEmailResp>>.emitSignInEmail(
    url: String,
    requestBody: Any?,
    authToken: String
) {
    // One start time serves both the error logs and the response log, so each logged duration is
    // measured from before serialization.
    val startTime = System.currentTimeMillis()
    val bodyJson = requestBody?.let { JSON.toJSONString(it) }

    HttpUtils.logRequest(
        method = "POST",
        url = url,
        token = authToken,
        body = bodyJson
    )

    val response = try {
        val client = HttpUtils.getClient()
        HttpStatement(
            HttpRequestBuilder().apply {
                url(url)
                bodyJson?.let {
                    setBody(it)
                }
                HttpUtils.applyAuthorization(this, authToken)
                method = HttpMethod.Post
            },
            client
        ).execute()
    } catch (ex: Exception) {
        HttpUtils.logError("POST", url, ex, System.currentTimeMillis() - startTime, bodyJson)
        throw ex
    }

    val duration = System.currentTimeMillis() - startTime

    val text = try {
        response.body<String>()
    } catch (eof: EOFException) {
        // An EOFException while reading the body is treated as an empty response. For example, a
        // 500 with no body is parsed as code 500, msg "Empty response" and null data.
        println(
            "HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}"
        )
        // 通过伪造JSON字符串，让后续解析生成空数据的 ApiResponse
        """{"code":${response.status.value},"msg":"Empty response","data":null}"""
    } catch (ex: Exception) {
        HttpUtils.logError("POST", url, ex, duration, bodyJson)
        throw ex
    }

    HttpUtils.logResponse("POST", url, response, duration, text)

    val parsed = try {
        // The anonymous TypeReference subclass keeps the generic argument SignInEmailResp at
        // runtime, so data is parsed into that type instead of a generic JSON object.
        val value: ApiResponse<SignInEmailResp> = JSON.parseObject(
            text,
            object : TypeReference<ApiResponse<SignInEmailResp>>() {}.type
        )
        value
    } catch (ex: Throwable) {
        HttpUtils.logParseError("POST", url, ex, text, bodyJson)
        throw ex
    }

    emit(parsed)
}
