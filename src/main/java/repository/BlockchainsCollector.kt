/*
 * Sends one authenticated GET to baseUrl with params as query parameters, reads the body as text,
 * parses it into an ApiResponse<BlockchainResp> and emits that to the collector. HttpUtils logs
 * the request, the response and each failure. Network, body-read and parse errors are logged and
 * rethrown, so any retry or error handling belongs to the flow around this call.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.BlockchainResp
import net.HttpUtils

internal suspend fun collectBlockchains(
    collector: FlowCollector<ApiResponse<BlockchainResp>>,
    baseUrl: String,
    params: MutableMap<String, String>,
    token: String
) {
    val start = System.currentTimeMillis()
    // fullUrl is used only for logging; the request gets its query through parameter() calls.
    val fullUrl = HttpUtils.buildUrlWithQuery(baseUrl, params)
    HttpUtils.logRequest("GET", fullUrl, token, params)

    val resp = try {
        val client = HttpUtils.getClient()
        client.get {
            url(baseUrl)
            params.forEach { (key, value) -> parameter(key, value) }
            HttpUtils.applyAuthorization(this, token)
        }
    } catch (e: Exception) {
        val elapsed = System.currentTimeMillis() - start
        HttpUtils.logError("GET", fullUrl, e, elapsed)
        throw e
    }

    // Elapsed time measures only the request, taken before the body is read.
    val elapsed = System.currentTimeMillis() - start
    val raw: String = try {
        resp.body<String>()
    } catch (eof: EOFException) {
        // An empty body is turned into an error envelope carrying the HTTP status
        println("HttpUtils: HTTP GET Empty Response, url=$fullUrl, status=${resp.status.value} ${resp.status.description}")
        "{\"code\":${resp.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("GET", fullUrl, e, elapsed)
        throw e
    }
    HttpUtils.logResponse("GET", fullUrl, resp, elapsed, raw)

    val data: ApiResponse<BlockchainResp> = try {
        // The anonymous TypeReference subclass keeps the BlockchainResp generic argument visible
        // to fastjson at runtime.
        JSON.parseObject(raw, object : TypeReference<ApiResponse<BlockchainResp>>() {}.type)
    } catch (e: Throwable) {
        HttpUtils.logParseError("GET", fullUrl, e, raw)
        throw e
    }
    collector.emit(data)
}
