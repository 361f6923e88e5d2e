/*
 * Performs one authenticated GET for public agents by keyword and emits the parsed envelope into
 * the collecting flow. The request is timed from the start and logged before sending. A failure at
 * any stage (transport, body read or parse) is logged with the elapsed time and rethrown, so an
 * enclosing retry or catch can handle it. An empty body becomes a synthetic error envelope instead
 * of a failure.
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
import model.agent.PublicAgentsResp
import net.HttpUtils
import net.HttpUtils.applyAuthorization

suspend fun FlowCollector<ApiResponse<PublicAgentsResp>>.emitPublicAgentsByKeyword(
    endpoint: String,
    queryParams: Map<String, Any?>,
    authHeader: String
) {
    val startTime = System.currentTimeMillis()
    // The built URL is used only in log lines; the request itself adds each query entry as a
    // parameter on the endpoint.
    val url = HttpUtils.buildUrlWithQuery(endpoint, queryParams)
    HttpUtils.logRequest("GET", url, authHeader, queryParams)

    val response = try {
        HttpUtils.getClient().prepareGet(endpoint) {
            queryParams.forEach { (k, v) -> parameter(k, v) }
            applyAuthorization(authHeader)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("GET", url, e, System.currentTimeMillis() - startTime)
        throw e
    }

    val duration = System.currentTimeMillis() - startTime
    val code = response.status.value
    val body = try {
        response.body<String>()
    } catch (e: EOFException) {
        // An empty body is replaced by an error envelope carrying the HTTP status
        println("HttpUtils: HTTP GET Empty Response, url=$url, status=$code ${response.status.description}")
        "{\"code\":$code,\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("GET", url, e, duration)
        throw e
    }
    HttpUtils.logResponse("GET", url, response, duration, body)

    // Parsing is wrapped so a failure can be logged together with the raw body before being
    // rethrown.
    val apiResp = runCatching {
        val parsed: ApiResponse<PublicAgentsResp> =
            JSON.parseObject(body, object : TypeReference<ApiResponse<PublicAgentsResp>>() {}.type)
        parsed
    }
    if (apiResp.isSuccess) {
        emit(apiResp.getOrThrow())
        return
    } else {
        HttpUtils.logParseError("GET", url, apiResp.exceptionOrNull()!!, body)
        throw apiResp.exceptionOrNull()!!
    }
}
