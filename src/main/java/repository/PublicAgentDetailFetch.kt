/*
 * Sends one GET for a public agent's detail and emits the decoded ApiResponse into the calling
 * flow collector. Each query parameter and the auth token are applied to the request. Sending,
 * reading the body and parsing each log their own failure through HttpUtils and then rethrow it.
 */
package repository

import com.alibaba.fastjson.JSON
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.PublicAgentResp
import net.HttpUtils
import java.io.EOFException

suspend fun FlowCollector<ApiResponse<PublicAgentResp>>.fetchPublicAgentDetail(
    url: String,
    queryParams: Map<String, Any?>,
    authToken: String?
) {
    val startTime = System.currentTimeMillis()
    // The full URL is built only for log lines; the request adds the parameters separately.
    val fullUrl = HttpUtils.buildUrlWithQuery(url, queryParams)
    HttpUtils.logRequest("GET", fullUrl, authToken, queryParams)

    val response = try {
        HttpUtils.getClient().get {
            url(url)
            queryParams.forEach { (key, value) ->
                parameter(key, value)
            }
            HttpUtils.applyAuthorization(this, authToken)
        }
    } catch (throwable: Exception) {
        HttpUtils.logError("GET", fullUrl, throwable, System.currentTimeMillis() - startTime)
        throw throwable
    }

    val duration = System.currentTimeMillis() - startTime
    // An EOFException means the server sent no body; a placeholder response is built instead.
    val rawBody = try {
        response.body<String>()
    } catch (throwable: EOFException) {
        null
    } catch (throwable: Exception) {
        HttpUtils.logError("GET", fullUrl, throwable, duration)
        throw throwable
    } ?: {
        println(
            "HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}"
        )
        """{"code":${response.status.value},"msg":"Empty response","data":null}"""
    }()
    HttpUtils.logResponse("GET", fullUrl, response, duration, rawBody)

    val parsed = runCatching<ApiResponse<PublicAgentResp>> {
        JSON.parseObject(
            rawBody,
            PublicAgentDetailTypeRef().type
        )
    }
    // Exactly one branch runs: a successful parse is emitted, and a failed one is logged with the
    // raw text and rethrown.
    parsed.getOrNull()?.let { emit(it) }
    parsed.exceptionOrNull()?.let { throwable ->
        HttpUtils.logParseError("GET", fullUrl, throwable, rawBody)
        throw throwable
    }
}
