/*
 * Performs a GET for bootstrap data and emits the parsed ApiResponse into the flow collector. It
 * times the call and logs the request using the query-expanded URL. Network, body-read and parse
 * failures are logged, then rethrown. An empty body (EOFException) instead becomes a synthetic
 * payload whose code is the HTTP status. BootstrapRespTypeReference supplies the generic type
 * FastJSON needs to build ApiResponse<BootstrapResp>.
 */
package repository

import com.alibaba.fastjson.JSON
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.system.BootstrapResp
import net.HttpUtils

private suspend fun FlowCollector<ApiResponse<BootstrapResp>>.emitBootstrapResponse(
    url: String,
    params: Map<String, Any?>,
    auth: String
) {
    val started = System.currentTimeMillis()
    val fullUrl = HttpUtils.buildUrlWithQuery(url, params)
    HttpUtils.logRequest("GET", fullUrl, auth, params)

    val response = try {
        val client = HttpUtils.getClient()
        // The query is attached here with parameter(), while fullUrl serves only for logging.
        client.get(url) {
            params.forEach { (key, value) -> parameter(key, value) }
            HttpUtils.applyAuthorization(this, auth)
        }
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, System.currentTimeMillis() - started)
        throw e
    }

    // Taken before the body is read, so the logged duration excludes body download time.
    val duration = System.currentTimeMillis() - started
    val bodyText = try {
        response.body<String>()
    } catch (e: EOFException) {
        // An empty body is turned into an error payload carrying the HTTP status
        println(
            "HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${response.status.value} ${response.status.description}"
        )
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }

    HttpUtils.logResponse("GET", fullUrl, response, duration, bodyText)

    val payload = runCatching<ApiResponse<BootstrapResp>> {
        JSON.parseObject(bodyText, BootstrapRespTypeReference().type)
    }.getOrElse { parseError ->
        HttpUtils.logParseError("GET", fullUrl, parseError, bodyText)
        // Rethrown so a malformed body fails the flow instead of emitting anything.
        throw parseError
    }
    emit(payload)
}
