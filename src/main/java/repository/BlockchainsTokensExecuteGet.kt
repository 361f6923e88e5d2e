/*
 * Performs one authenticated GET, reads the body as text and parses it with fastjson into
 * ApiResponse<BlockchainTokenResp>, then emits that single value into the calling flow. The steps
 * run in order: log the request, send it, read the body, log the response, parse, emit. A failing
 * step is logged and its exception is rethrown, so the collector sees the error.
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
import model.agent.BlockchainTokenResp
import net.HttpUtils

/**
 * ## HTTP GET 执行
 *
 * 执行 HTTP GET 请求并将 ApiResponse 包装的数据发送到数据流
 *
 * @param  url 请求 URL
 * @param  params 查询参数
 */
private suspend fun FlowCollector<ApiResponse<BlockchainTokenResp>>.blockchainsTokensExecuteGet(
    url: String,

    params: Map<String, Any?>,

    token: String
) {
    val startTime = System.currentTimeMillis()
    val fullUrl = HttpUtils.buildUrlWithQuery(url, params)

    // 请求日志
    HttpUtils.logRequest("GET", fullUrl, token, params)

    // 执行 HTTP 请求
    val response = try {
        // 获取 HTTP 客户端
        val httpClient = HttpUtils.getClient()
        // The query pairs are added here as request parameters; fullUrl above is used only for
        // logging.
        httpClient.get(url) {
            params.forEach { (key, value) -> parameter(key, value) }
            HttpUtils.applyAuthorization(this, token)
        }
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, System.currentTimeMillis() - startTime)
        throw e
    }

    // 响应日志
    val duration = System.currentTimeMillis() - startTime
    // An EOFException on an empty body becomes a synthetic envelope with the HTTP status as its
    // code, so parsing still succeeds. For example, status 204 yields code 204 and null data.
    val responseText = try {
        response.body<String>()
    } catch (e: EOFException) {
        // EOFException 作为响应解析的兜底，不应该影响正常流程
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${response.status}")
        """{"code":${response.status.value},"msg":"Empty response","data":null}"""
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }

    HttpUtils.logResponse("GET", fullUrl, response, duration, responseText)

    // 反序列化响应
    val result: ApiResponse<BlockchainTokenResp> = try {
        JSON.parseObject(responseText, object : TypeReference<ApiResponse<BlockchainTokenResp>>() {}.type)
    } catch (e: Throwable) {
        HttpUtils.logParseError("GET", fullUrl, e, responseText)
        throw e
    }

    // Reached only when every earlier step succeeded.
    emit(result)
}
