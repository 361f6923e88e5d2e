/*
 * Performs a GET for agent runtime data and emits the parsed ApiResponse into the flow collector,
 * logging the request, response and errors through HttpUtils. Failures in sending, reading or
 * parsing are logged and then rethrown, so the surrounding flow fails instead of emitting nothing.
 * An empty body becomes a synthetic error JSON that carries the HTTP status.
 */
package repository

import com.alibaba.fastjson.JSON
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AgentRuntimeData
import net.HttpUtils

internal suspend fun FlowCollector<ApiResponse<AgentRuntimeData>>.collectAgentRuntime(
    baseUrl: String,
    params: Map<String, String>,
    token: String
) {
    val startTime = System.currentTimeMillis()
    // The full URL is used only in log lines; the request itself is built from baseUrl, with
    // params added one by one below.
    val fullUrl = HttpUtils.buildUrlWithQuery(baseUrl, params)
    HttpUtils.logRequest("GET", fullUrl, token, params)

    val response = try {
        HttpUtils.getClient().prepareGet(baseUrl) { // 使用 baseUrl（不带 query）
            params.forEach { (k, v) -> parameter(k, v) }
            HttpUtils.applyAuthorization(this, token)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, System.currentTimeMillis() - startTime)
        throw e
    }

    // Cost is taken before the body is read, so logged times cover only sending the request and
    // receiving the response.
    val cost = System.currentTimeMillis() - startTime
    val raw = try {
        response.body<String>()
    } catch (e: EOFException) {
        // An empty body is turned into a synthetic error response carrying the HTTP status
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, cost)
        throw e
    }

    HttpUtils.logResponse("GET", fullUrl, response, cost, raw)

    runCatching {
        // The type reference supplies the full generic type, so fastjson can build
        // AgentRuntimeData inside the response.
        JSON.parseObject<ApiResponse<AgentRuntimeData>>(raw, AgentRuntimeDataTypeReference().type)
    }.onSuccess { emit(it) }
        .onFailure { e ->
            HttpUtils.logParseError("GET", fullUrl, e, raw)
            // Rethrowing makes a malformed body fail the flow rather than be skipped.
            throw e
        }
}
