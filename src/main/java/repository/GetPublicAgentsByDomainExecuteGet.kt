/*
 * Runs the GET behind a public-agents-by-domain listing and emits ApiResponse<CategoriesResp> into
 * a flow collector. The steps run in a fixed order. It times the call and logs the full URL. It
 * sends the base URL plus the query pairs, with authorization. It reads the body as text, using a
 * status-coded envelope when the body is empty. Last, it logs the response and parses it with
 * fastjson, then emits the result or throws.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.CategoriesResp
import net.HttpUtils
import java.io.EOFException

/**
 * Sends one GET and emits at most one parsed response; every failure is logged, then rethrown to
 * the caller.
 */
private suspend fun getPublicAgentsByDomainExecuteGet(
    baseUrl: String,
    queryParams: Map<String, Any?>,
    token: String,
    collector: FlowCollector<ApiResponse<CategoriesResp>>
) {
    val startTime = System.currentTimeMillis()
    // fullUrl is used only for logging; the request gets the same query through parameter() below.
    val fullUrl = HttpUtils.buildUrlWithQuery(baseUrl, queryParams)
    HttpUtils.logRequest("GET", fullUrl, token, queryParams)
    val httpResponse = try {
        HttpUtils.getClient().prepareGet(baseUrl) {
            // parameter appends each non-null value via toString and skips a null one, e.g. page
            // mapped to 2 becomes page=2.
            queryParams.forEach { (k, v) -> parameter(k, v) }
            HttpUtils.applyAuthorization(this, token)
        }.execute()
    } catch (e: Exception) {
        // The failed send is logged with the time spent before it failed.
        HttpUtils.logError("GET", fullUrl, e, System.currentTimeMillis() - startTime)
        throw e
    }
    // Taken before the body is read, so the logged duration excludes reading the body.
    val duration = System.currentTimeMillis() - startTime
    // Declared var because the EOF branch assigns a fallback; every path that continues has
    // assigned it.
    var responseBody: String
    try {
        responseBody = httpResponse.body<String>()
    } catch (e: EOFException) {
        // An empty body is turned into a synthetic error response carrying the HTTP status
        val status = httpResponse.status
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${status.value} ${status.description}")
        // Even a 200 with no body yields code 200 here, which ApiResponse.isSuccess treats as
        // failure.
        responseBody = "{\"code\":${status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, duration)
        throw e
    }
    HttpUtils.logResponse("GET", fullUrl, httpResponse, duration, responseBody)
    val parseResult = runCatching {
        val parsed: ApiResponse<CategoriesResp> =
            JSON.parseObject(responseBody, object : TypeReference<ApiResponse<CategoriesResp>>() {}.type)
        parsed
    }
    // Emitting outside runCatching keeps an exception thrown by the collector from being logged as
    // a parse error.
    if (parseResult.isSuccess) {
        collector.emit(parseResult.getOrThrow())
    }
    // A Result holds either a value or an error, so exactly one of the emit above or this throw
    // runs.
    val parseError = parseResult.exceptionOrNull()
    if (parseError != null) {
        HttpUtils.logParseError("GET", fullUrl, parseError, responseBody)
        throw parseError
    }
}
