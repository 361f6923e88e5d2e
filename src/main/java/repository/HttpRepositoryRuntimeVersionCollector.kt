/*
 * Runs one authorized GET for runtime version data and emits the parsed ApiResponse into the
 * calling flow. The URL built by HttpUtils is used only for logging, while a Ktor request builder
 * gets the same base URL and parameters. Failures while executing, reading or parsing are logged
 * with the elapsed time or the body and then rethrown, so they propagate to the flow.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.system.RuntimeVersionResp
import net.HttpUtils

/**
 * 参数：
 * - flowCollector (FlowCollector<ApiResponse<RuntimeVersionResp>>): 接收解析结果的下游收集器。
 * - url (String): 请求地址（不含查询参数）。
 * - queryParams (Map<String, Any?>): 查询参数。
 * - authToken (String): 用于设置请求授权信息。
 * 执行流程：
 * 1. 记录开始时间并构造带查询参数的请求 URL。
 * 2. 记录请求日志。
 * 3. 构造并执行 HTTP 请求。
 * 4. 计算请求耗时并读取响应体字符串，兼容 EOF 空响应。
 * 5. 记录响应日志（包含耗时与响应体）。
 * 6. 使用 TypeReference 将响应体解析为 ApiResponse<RuntimeVersionResp>。
 * 7. 解析成功则向 flowCollector 发射解析后的 ApiResponse。
 * 8. 解析失败记录解析错误日志并向上抛出异常交由 retryWhen/catch 处理。
 * - 异常捕获与安全机制：HTTP 构造与执行阶段捕获异常并记录日志后重新抛出；解析阶段使用 runCatching 捕获异常并记录解析错误日志后原样抛出。
 * 返回结果：无返回值，通过 FlowCollector 向下游发射 ApiResponse<RuntimeVersionResp>。
 */
internal suspend fun FlowCollector<ApiResponse<RuntimeVersionResp>>.collectRuntimeVersion(
    url: String,
    queryParams: Map<String, Any?>,
    authToken: String,
) {
    // Taken before the request so that both the error duration and the response duration include
    // execution time.
    val start = System.currentTimeMillis()
    val requestUrl = HttpUtils.buildUrlWithQuery(url, queryParams)
    HttpUtils.logRequest("GET", requestUrl, authToken, queryParams)
    val response: HttpResponse = try {
        val client = HttpUtils.getClient()
        val builder = HttpRequestBuilder()
        builder.url(url)
        // Ktor's parameter skips null values, so null entries are not sent.
        queryParams.forEach { (k, v) -> builder.parameter(k, v) }
        HttpUtils.applyAuthorization(builder, authToken)
        builder.method = HttpMethod.Get
        HttpStatement(builder, client).execute()
    } catch (e: Exception) {
        val d = System.currentTimeMillis() - start
        HttpUtils.logError("GET", requestUrl, e, d)
        throw e
    }
    // Measured once after execution, so the time spent reading the body is not included.
    val duration = System.currentTimeMillis() - start
    val body: String = try {
        response.call.bodyNullable(typeInfo<String>()) as String
    } catch (emptyError: EOFException) {
        println("HttpUtils: HTTP GET Empty Response, url=$requestUrl, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}" 
    } catch (e: Exception) {
        HttpUtils.logError("GET", requestUrl, e, duration)
        throw e
    }
    HttpUtils.logResponse("GET", requestUrl, response, duration, body)

    val parsed = runCatching {
        // The anonymous TypeReference subclass keeps the generic arguments, so data is built as
        // RuntimeVersionResp.
        JSON.parseObject<ApiResponse<RuntimeVersionResp>>(body, object : TypeReference<ApiResponse<RuntimeVersionResp>>() {}.type)
    }
    parsed.onSuccess { emit(it) }
    parsed.onFailure { e ->
        HttpUtils.logParseError("GET", requestUrl, e, body)
        throw e
    }
}
