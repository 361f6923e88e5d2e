/*
 * Performs one GET for version info and emits the parsed response into the flow. Timing starts
 * before the request, so both request failures and body-read failures report elapsed milliseconds.
 * Request, read and parse errors are logged and rethrown, so the caller's retry and catch steps
 * see them. An empty body becomes a synthetic JSON whose code is the HTTP status.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.system.VersionResp
import net.HttpUtils
import utils.AppLog

internal suspend fun FlowCollector<ApiResponse<VersionResp>>.versionInfoFlowBlock(
    url: String,
    queryParams: Map<String, Any?>,
    token: String?
) {
    val startTime = System.currentTimeMillis()
    val fullUrl = HttpUtils.buildUrlWithQuery(url, queryParams)
    HttpUtils.logRequest("GET", fullUrl, token, queryParams)
    
    val response = try {
        // The base url is passed rather than fullUrl because parameter() appends each query pair
        // itself.
        HttpUtils.client.get(url) {
            // 添加查询参数
            for ((key, value) in queryParams) {
                parameter(key, value)
            }
            // 认证
            HttpUtils.applyAuthorization(this, token)
        }
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, System.currentTimeMillis() - startTime)
        throw e
    }
    
    val responseTime = System.currentTimeMillis() - startTime
    
    // 获取响应文本，EOFException 按空响应处理
    val responseText = try {
        response.body<String>()
    } catch (e: EOFException) {
        // For example, a 204 with no body yields code 204, msg "Empty response" and data null.
        AppLog.w(tag = "HttpUtils", msg = "HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}")
        // 构造空响应的JSON
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, responseTime)
        throw e
    }
    
    HttpUtils.logResponse("GET", fullUrl, response, responseTime, responseText)
    
    // 使用fastjson解析JSON响应
    val parseResult = runCatching {
        // The anonymous TypeReference keeps the VersionResp type argument, which erasure would
        // otherwise drop.
        val parsed: ApiResponse<VersionResp> = JSON.parseObject(
            responseText,
            object : TypeReference<ApiResponse<VersionResp>>() {}.type
        )
        parsed
    }
    parseResult.onSuccess { parsed ->
        emit(parsed)
    }
    parseResult.onFailure { ex ->
        HttpUtils.logParseError("GET", fullUrl, ex, responseText)
        // Rethrowing after logging means nothing is emitted for an unparsable body.
        throw ex
    }
}
