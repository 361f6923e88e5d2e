/*
 * Sends an authenticated GET with the given query parameters, reads the whole body as text, parses
 * it into ApiResponse<LocalBuildResp> and emits the result to the collector. Failures while
 * sending or reading are logged with elapsed time and rethrown. An empty body is the one failure
 * turned into a value: a JSON envelope carrying the HTTP status code. Parse failures are logged
 * with the raw text and rethrown, so the collector gets at most one value.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.LocalBuildResp
import net.HttpUtils

suspend fun FlowCollector<ApiResponse<LocalBuildResp>>.localBuildAgentFlow(
    url: String,
    queryParams: Map<String, String?>,
    token: String
) {
    val startTime = System.currentTimeMillis()
    // fullUrl is only used for logging; the real request is built from url plus the parameter
    // calls below.
    val fullUrl = HttpUtils.buildUrlWithQuery(url, queryParams)
    HttpUtils.logRequest("GET", fullUrl, token, queryParams)

    val response = try {
        HttpUtils.getClient().prepareGet {
            url(url)
            queryParams.forEach { (key, value) -> parameter(key, value) }
            HttpUtils.applyAuthorization(this, token)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, System.currentTimeMillis() - startTime)
        throw e
    }

    // Elapsed time is taken before the body is read, so reading time is not counted.
    val elapsed = System.currentTimeMillis() - startTime
    
    // 先读取原始响应文本
    val responseText = try {
        response.body<String>()
    } catch (e: EOFException) {
        // For example, a 204 with no body becomes {"code":204,"msg":"Empty response","data":null},
        // which then parses normally.
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}")
        // 返回空响应包装
        """{"code":${response.status.value},"msg":"Empty response","data":null}"""
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, elapsed)
        throw e
    }
    
    HttpUtils.logResponse("GET", fullUrl, response, elapsed, responseText)
    
    val parsed: Result<ApiResponse<LocalBuildResp>> = runCatching {
        // The anonymous TypeReference keeps the generic argument, so data is parsed as
        // LocalBuildResp.
        JSON.parseObject(responseText, object : TypeReference<ApiResponse<LocalBuildResp>>() {}.type)
    }
    
    // 如果解析成功，发出结果并返回
    if (parsed.isSuccess) {
        emit(parsed.getOrThrow())
        return
    }
    
    // 失败才记录错误日志
    parsed.exceptionOrNull()?.let { throwable ->
        HttpUtils.logParseError("GET", fullUrl, throwable, responseText)
        throw throwable
    }
}
