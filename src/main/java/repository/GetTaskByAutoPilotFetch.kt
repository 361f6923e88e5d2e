/*
 * Runs one GET for an autopilot task and emits the parsed response into the flow. Network failures
 * are logged with elapsed time and rethrown, an empty body is replaced by a JSON envelope carrying
 * the status, and parse failures are logged with the raw body and rethrown, so nothing is emitted.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AutopilotTaskResp
import net.HttpUtils

suspend fun FlowCollector<ApiResponse<AutopilotTaskResp>>.fetchTaskByAutoPilot(
    url: String,
    queryParams: Map<String, Any?>,
    authToken: String?
) {
    val startTime = System.currentTimeMillis()
    val fullUrl = HttpUtils.buildUrlWithQuery(url, queryParams)

    // 请求日志：GET 方法、完整URL 和鉴权头
    HttpUtils.logRequest("GET", fullUrl, authToken, queryParams)

    val response = try {
        // The request is built from the bare url plus each query pair, while fullUrl only feeds
        // the logs.
        HttpUtils.getClient().prepareGet(url) {
            queryParams.forEach { (key, value) -> parameter(key, value) }
            HttpUtils.applyAuthorization(this, authToken)
        }.execute()
    } catch (e: Exception) {
        val elapsed = System.currentTimeMillis() - startTime
        HttpUtils.logError("GET", fullUrl, e, elapsed)
        throw e
    }

    // 使用统一的响应体读取方法，处理空响应体错误
    val elapsed = System.currentTimeMillis() - startTime
    // Elapsed is measured before the body is read. On an EOFException, status 204 would give code
    // 204 with null data, so parsing still yields an ApiResponse.
    val bodyString = try {
        response.body<String>()
    } catch (e: EOFException) {
        // 处理空响应体的情况
        val statusCode = response.status.value
        val statusDescription = response.status.description
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=$statusCode $statusDescription")
        //普通字符串
        """{"code":$statusCode,"msg":"Empty response","data":null}"""
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, elapsed)
        throw e
    }

    HttpUtils.logResponse("GET", fullUrl, response, elapsed, bodyString)
    // 使用 runCatching 解析 JSON，统一处理解析错误
    val result = runCatching {
        // The anonymous TypeReference keeps the nested AutopilotTaskResp type so fastjson can fill
        // data.
        JSON.parseObject<ApiResponse<AutopilotTaskResp>>(
            bodyString,
            object : TypeReference<ApiResponse<AutopilotTaskResp>>() {}.type
        )
    }
    result.onSuccess { emit(it) }
    
    // 如果解析失败，记录错误日志并抛出异常
    result.exceptionOrNull()?.let { throwable ->
        HttpUtils.logParseError("GET", fullUrl, throwable, bodyString)
        throw throwable
    }
}
