/*
 * Performs one POST for an agent runtime and emits the parsed ApiResponse<AgentRuntime> into a
 * flow collector. The instance holds the url, body and token. invoke serializes the body with
 * fastjson, logs the request and sends it through the shared HttpUtils client. It then reads the
 * reply as text, logs it and parses it. Every failure is logged, then leaves invoke as the
 * original exception, which is what the retry check examines.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AgentRuntime
import net.HttpUtils

class GetExecutionA2AInfoExecutePost(
    private val url: String,
    private val body: Any?,
    private val authToken: String?
) {
    /**
     * Emits at most once: each failure throws before emit is reached.
     */
    suspend fun invoke(collector: FlowCollector<ApiResponse<AgentRuntime>>) {
        val startMs = System.currentTimeMillis()
        // Serialized once so the logged text is exactly what is sent; a null body sends no body.
        val requestBodyText = body?.let { JSON.toJSONString(it) }
        HttpUtils.logRequest("POST", url, authToken, body = requestBodyText)
        val response = try {
            val client = HttpUtils.getClient()
            client.post(url) {
                if (requestBodyText != null) {
                    setBody(requestBodyText)
                }
                HttpUtils.applyAuthorization(this, authToken)
            }
        } catch (e: Exception) {
            // Logged with elapsed time, then rethrown so the retry policy can inspect the cause.
            HttpUtils.logError("POST", url, e, System.currentTimeMillis() - startMs, requestBodyText)
            throw e
        }
        // Taken before reading the body, so it excludes time spent in body<String>().
        val durationMs = System.currentTimeMillis() - startMs
        // The HTTP status becomes the code, so an empty body still parses as an ApiResponse.
        val responseText = try {
            response.body<String>()
        } catch (e: EOFException) {
            // An empty body is turned into a synthetic error response
            println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
            "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
        } catch (e: Exception) {
            // Any other read failure is logged with the pre-read duration and the request text,
            // then propagates.
            HttpUtils.logError("POST", url, e, durationMs, requestBodyText)
            throw e
        }
        // For an empty reply the logged text is the synthetic envelope, e.g. code 204 for a 204
        // status.
        HttpUtils.logResponse("POST", url, response, durationMs, responseText)
        // Parse failures are logged with the raw text, then rethrown.
        val parsed = runCatching<ApiResponse<AgentRuntime>> {
            JSON.parseObject(
                responseText,
                object : TypeReference<ApiResponse<AgentRuntime>>() {}.type
            )
        }.onFailure { err ->
            HttpUtils.logParseError("POST", url, err, responseText, requestBodyText)
        }.getOrThrow()
        // Reached only after getOrThrow succeeded, so an exception thrown by the collector skips
        // the parse-error log.
        collector.emit(parsed)
    }
}
