/*
 * Sends one POST request to the stored url and emits the parsed reply to the given collector, so
 * each call emits at most one ApiResponse. The request body is serialized once with fastjson, and
 * that JSON text is both logged and sent. The reply is read as text, logged, and parsed. A failure
 * while sending, reading or parsing is logged through HttpUtils and then rethrown unchanged.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import net.HttpUtils

class HttpRepositoryRegistryChainIdExecutePost(
    private val url: String,
    private val requestBody: Any?,
    private val authToken: String?
) {
    suspend operator fun invoke(collector: FlowCollector<ApiResponse<Any>>) {
        val startTime = System.currentTimeMillis()
        // A null requestBody gives no JSON, so the request goes out without a body.
        val jsonBody = requestBody?.let { JSON.toJSONString(it) }
        HttpUtils.logRequest("POST", url, authToken, body = jsonBody)
        val response: HttpResponse = try {
            val client = HttpUtils.getClient()
            val builder = HttpRequestBuilder()
            builder.url(url)
            jsonBody?.let {
                builder.setBody(it)
            }
            HttpUtils.applyAuthorization(builder, authToken)
            builder.method = HttpMethod.Post
            HttpStatement(builder, client).execute()
        } catch (e: Exception) {
            // Send failures are logged with the time elapsed so far.
            HttpUtils.logError("POST", url, e, System.currentTimeMillis() - startTime, jsonBody)
            throw e
        }
        val duration = System.currentTimeMillis() - startTime
        val bodyString: String = try {
            // An EOFException while reading is treated as an empty reply. For example, a 204 reply
            // becomes an envelope with code 204 and msg "Empty response", which then parses like
            // any other body.
            response.call.bodyNullable(typeInfo<String>()) as String
        } catch (e: EOFException) {
            // An empty body is turned into an envelope carrying the HTTP status
            println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
            "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
        } catch (e: Exception) {
            HttpUtils.logError("POST", url, e, duration, jsonBody)
            throw e
        }
        HttpUtils.logResponse("POST", url, response, duration, bodyString)
        // A body that cannot be parsed as an ApiResponse is logged together with the request JSON
        // and rethrown, so nothing is emitted.
        kotlin.runCatching<ApiResponse<Any>> {
            JSON.parseObject(bodyString, object : TypeReference<ApiResponse<Any>>() {}.type)
        }.onSuccess {
            collector.emit(it)
        }.onFailure { t ->
            HttpUtils.logParseError("POST", url, t, bodyString, jsonBody)
            throw t
        }
    }
}
