/*
 * Runs one agents GET, reads the body as text, parses it with fastjson into ApiResponse<AgentResp>
 * and emits it into the collecting flow. Each stage logs through HttpUtils with elapsed
 * milliseconds, and network, read and parse failures are logged and then rethrown.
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
import model.agent.AgentResp
import net.HttpUtils

internal suspend fun FlowCollector<ApiResponse<AgentResp>>.emitAgents(url: String, params: Map<String, String>, authorization: String) {
    val requestStart = System.currentTimeMillis()
    val fullUrl = HttpUtils.buildUrlWithQuery(url, params)
    HttpUtils.logRequest("GET", fullUrl, authorization, params)

    val response = try {
        HttpUtils.client.prepareGet(url) {
            // Query parameters are attached here, not through fullUrl, which only feeds the logs.
            params.forEach { (k, v) -> parameter(k, v) }
            HttpUtils.applyAuthorization(this, authorization)
        }.execute()
    } catch (e: Exception) {
        val costMs = System.currentTimeMillis() - requestStart
        HttpUtils.logError("GET", fullUrl, e, costMs)
        throw e
    }

    val costMs = System.currentTimeMillis() - requestStart
    val raw = try {
        response.body<String>()
    } catch (e: EOFException) {
        // When reading the body throws EOFException, a JSON envelope is built whose code is the
        // HTTP status (e.g. 204 gives code 204 with null data), so parsing still succeeds.
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, costMs)
        throw e
    }

    HttpUtils.logResponse("GET", fullUrl, response, costMs, raw)
    val parsed: ApiResponse<AgentResp> = try {
        // The anonymous TypeReference keeps the generic arguments at runtime so data is built as
        // AgentResp.
        JSON.parseObject<ApiResponse<AgentResp>>(raw, object : TypeReference<ApiResponse<AgentResp>>() {}.type)
    } catch (t: Throwable) {
        HttpUtils.logParseError("GET", fullUrl, t, raw)
        throw t
    }
    emit(parsed)
}
