/*
 * Sends one POST request to a fixed url and emits the parsed ApiResponse into a flow collector.
 * The optional body is serialised to JSON, and HttpUtils applies the authorization token. The call
 * is logged before sending and again on each outcome. Transport and read failures are logged and
 * rethrown, and an empty body is replaced by a synthetic error envelope. A body that fails to
 * parse is logged and rethrown, so nothing is emitted.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.io.EOFException
import model.ApiResponse
import model.agent.AgentLocalExecuteResp
import net.HttpUtils

class AgentLocalExecuteCollector(
    private val url: String,
    private val requestBody: Any?,
    private val token: String?,
) {

    suspend operator fun invoke(
        collector: kotlinx.coroutines.flow.FlowCollector<ApiResponse<AgentLocalExecuteResp>>
    ) {
        val startedAt = System.currentTimeMillis()
        // A null requestBody gives a null body, so no body is set on the request and null is what
        // gets logged.
        val body = requestBody?.let {
            JSON.toJSONString(it)
        }
        HttpUtils.logRequest(
            method = "POST",
            url = url,
            token = token,
            body = body,
        )

        val response = try {
            HttpUtils.client.request {
                url(this@AgentLocalExecuteCollector.url)
                if (body != null) {
                    setBody(body)
                }
                HttpUtils.applyAuthorization(this, token)
                method = HttpMethod.Post
            }
        } catch (error: Exception) {
            // The time logged here runs from startedAt, so it includes JSON serialisation; the
            // original exception is rethrown unchanged for the caller's flow.
            HttpUtils.logError(
                method = "POST",
                url = url,
                error = error,
                timeUsed = System.currentTimeMillis() - startedAt,
                requestBody = body,
            )
            throw error
        }

        // Elapsed time is fixed once the response arrives but before its body is read, so reading
        // time is left out of every later log call.
        val elapsedMs = System.currentTimeMillis() - startedAt
        val responseText = try {
            response.body<String>()
        } catch (error: EOFException) {
            // Empty body: build an error envelope from the HTTP status instead
            println("HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} ${response.status.description}")
            "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
        } catch (error: Exception) {
            HttpUtils.logError(
                method = "POST",
                url = url,
                error = error,
                timeUsed = elapsedMs,
                requestBody = body,
            )
            throw error
        }

        HttpUtils.logResponse(
            method = "POST",
            url = url,
            response = response,
            timeUsed = elapsedMs,
            responseBody = responseText,
        )

        // The anonymous TypeReference keeps the generic AgentLocalExecuteResp type for fastjson;
        // the synthetic empty-body envelope goes through this same parse.
        val result = runCatching<ApiResponse<AgentLocalExecuteResp>> {
            JSON.parseObject(responseText, object : TypeReference<ApiResponse<AgentLocalExecuteResp>>() {}.type)
        }
        if (result.isSuccess) {
            collector.emit(result.getOrThrow())
        } else {
            // The non-null assertion holds because this branch runs only on failure. The parse
            // error is logged with both bodies and rethrown, so the collector gets nothing.
            val error = result.exceptionOrNull()!!
            HttpUtils.logParseError(
                method = "POST",
                url = url,
                parseError = error,
                responseBody = responseText,
                requestBody = body,
            )
            throw error
        }
    }
}
