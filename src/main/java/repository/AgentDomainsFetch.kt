/*
 * Performs one GET for the domain list and emits the parsed ApiResponse into the calling flow. The
 * query URL is built once and reused in every log line. Request, body-read and parse failures are
 * logged with elapsed time or raw body, then rethrown.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.DomainResp
import net.HttpUtils

/**
 * 获取域名列表
 */
suspend fun FlowCollector<ApiResponse<DomainResp>>.fetchAgentDomains(
    url: String,
    params: Map<String, Any?>,
    token: String
) {
    val startedAt = System.currentTimeMillis()
    val fullUrl = HttpUtils.buildUrlWithQuery(url, params)
    HttpUtils.logRequest("GET", fullUrl, token, params)
    val response: HttpResponse = try {
        HttpUtils.getClient().prepareGet {
            url(url)
            params.forEach { (k, v) -> parameter(k, v) }
            HttpUtils.applyAuthorization(this, token)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, System.currentTimeMillis() - startedAt)
        throw e
    }
    // Measured once the response is returned and shared by the body-read error log and the
    // response log.
    val elapsed = System.currentTimeMillis() - startedAt
    val bodyText: String = try {
        response.body<String>()
    } catch (e: EOFException) {
        println(
            "HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}"
        )
        """{"code":${response.status.value},"msg":"Empty response","data":null}"""
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, elapsed)
        throw e
    }
    HttpUtils.logResponse("GET", fullUrl, response, elapsed, bodyText)
    // The anonymous TypeReference keeps the full generic type so fastjson builds DomainResp inside
    // ApiResponse.
    bodyText.runCatching {
        object : TypeReference<ApiResponse<DomainResp>>() {}.type.let { JSON.parseObject<ApiResponse<DomainResp>>(this, it) }
    }.onSuccess { emit(it) }
        .onFailure {
            HttpUtils.logParseError("GET", fullUrl, it, bodyText)
            throw it
        }
}
