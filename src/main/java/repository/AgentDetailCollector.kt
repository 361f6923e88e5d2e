/*
 * Performs an authorized GET for agent details, logs it, parses the JSON body and emits the result
 * to a flow collector. The full query URL is built once for logging, while the request itself adds
 * each parameter separately. Transport errors are logged with the elapsed time and rethrown. An
 * empty body becomes a synthetic error payload carrying the HTTP status. Only a successful parse
 * emits; a parse failure is logged with the raw text and rethrown.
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
import model.agent.AgentDetailResp
import net.HttpUtils

suspend fun collectAgentDetail(
    collector: FlowCollector<ApiResponse<AgentDetailResp>>,
    url: String,
    params: Map<String, Any?>,
    token: String
) {
    val startTime = System.currentTimeMillis()
    val fullUrl = HttpUtils.buildUrlWithQuery(url, params)
    HttpUtils.logRequest("GET", fullUrl, token, params)
    
    val response = try {
        HttpUtils.getClient().get(url) {
            params.forEach { (k, v) -> parameter(k, v) }
            HttpUtils.applyAuthorization(this, token)
        }
    } catch (e: Exception) {
        val duration = System.currentTimeMillis() - startTime
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }
    
    // Measured once the response arrives, then reused by both the body-read error log and the
    // response log.
    val duration = System.currentTimeMillis() - startTime
    val raw = try {
        response.body<String>()
    } catch (e: EOFException) {
        // Empty body: build an error payload from the HTTP status instead
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}")
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }
    
    HttpUtils.logResponse("GET", fullUrl, response, duration, raw)
    
    val parsed: Result<ApiResponse<AgentDetailResp>> = runCatching {
        JSON.parseObject(raw, object : TypeReference<ApiResponse<AgentDetailResp>>() {}.type)
    }
    
    if (parsed.isSuccess) {
        collector.emit(parsed.getOrThrow())
    }
    
    parsed.exceptionOrNull()?.let { e ->
        HttpUtils.logParseError("GET", fullUrl, e, raw)
        throw e
    }
}
