/*
 * Runs one GET for the invite code list and emits the parsed response into the collector. The
 * query URL is built only for logging, while the request itself passes each param through
 * parameter() and adds authorization. Request errors, body-read errors other than EOF, and parse
 * errors are logged with elapsed time and rethrown, so the flow ends with that exception.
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
import model.user.InviteCodeResp
import net.HttpUtils
import utils.AppLog

/**
 * 邀请码列表流 (Flow) 执行核心。
 */
internal suspend fun FlowCollector<ApiResponse<InviteCodeResp>>.emitInviteCodes(
    url: String,
    params: Map<String, Any>,
    token: String?
) {
    val startTime = System.currentTimeMillis()
    // fullUrl is used only for logs; the request below is built from url plus the parameters.
    val fullUrl = HttpUtils.buildUrlWithQuery(url, params)
    HttpUtils.logRequest("GET", fullUrl, token, params)
    val response = try {
        val client = HttpUtils.getClient()
        client.prepareGet(url) {
            params.forEach { (key, value) ->
                parameter(key, value)
            }
            HttpUtils.applyAuthorization(this, token)
        }.execute()
    } catch (e: Exception) {
        val duration = System.currentTimeMillis() - startTime
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }
    // Measured before the body is read, so this duration leaves out body reading.
    val duration = System.currentTimeMillis() - startTime

    // On an empty body the parse still runs on a synthetic body; for example, an empty 204 reply
    // emits code 204 with null data.
    val bodyText = try {
        response.body<String>()
    } catch (e: EOFException) {
        // 读取空响应体时抛出 EOF。
        AppLog.w(
            "HttpUtils",
            "HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}"
        )
        // 空体。构造合成 JSON，以便解析逻辑继续。
        """{"code":${response.status.value},"msg":"Empty response","data":null}"""
    } catch (e: Exception) {
        // 其他异常 - 记录并重新抛出
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }
    
    // 记录此请求的响应体
    HttpUtils.logResponse("GET", fullUrl, response, duration, bodyText)
    
    // 解析统一响应结构
    runCatching {
        val parsed: ApiResponse<InviteCodeResp> = JSON.parseObject(
            bodyText,
            object : TypeReference<ApiResponse<InviteCodeResp>>() {}.type
        )
        parsed
    }.onSuccess { parsed ->
        emit(parsed)
    }.onFailure { ex: Throwable ->
        HttpUtils.logParseError("GET", fullUrl, ex, bodyText)
        // Rethrowing ends the flow with the parse error instead of quietly emitting nothing.
        throw ex
    }
}
