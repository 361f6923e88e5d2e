/*
 * POSTs a request for an autopilot reply and emits one ApiResponse<AutopilotResp>. It is an
 * extension on the collector, so it is called inside a flow builder. It serializes with fastjson,
 * logs the request and sends it with authorization through the shared client, timing the send. It
 * then reads the reply as text with an empty-body fallback, logs the reply, parses it and emits
 * the result.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import java.io.EOFException
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.AutopilotResp
import net.HttpUtils

/**
 * Sends one POST and emits the decoded response once. Transport, body-read and parse failures are
 * logged, then rethrown.
 */
suspend fun FlowCollector<ApiResponse<AutopilotResp>>.autoPilotExecutePost(
    url: String,
    body: Any?,
    authorization: String
) {
    // Holds milliseconds; each costMs is the difference from this start.
    val startMs = System.currentTimeMillis()
    // Serialized once and reused for both logging and sending, so both show the same text.
    val bodyJson = body?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest("POST", url, authorization, body = bodyJson)
    val response = try {
        HttpUtils.getClient().preparePost(url) {
            // A null body sends no body at all, rather than the JSON text "null".
            if (bodyJson != null) {
                setBody(bodyJson)
            }
            HttpUtils.applyAuthorization(this, authorization)
        }.execute()
    } catch (t: Exception) {
        val costMs = System.currentTimeMillis() - startMs
        HttpUtils.logError("POST", url, t, costMs, requestBody = bodyJson)
        throw t
    }
    // Measured before the body is read, so download time is not included.
    val costMs = System.currentTimeMillis() - startMs
    val text = try {
        // Reads the response body as a string; an empty body raises EOFException.
        response.call.body<String>()
    } catch (_: EOFException) {
        // An empty body is turned into a synthetic error response.
        val status = response.status
        val statusLine = "${status.value} ${status.description}"
        // In the fallback returned next, status 503 gives code 503, msg Empty response and null
        // data, so the collector sees a failed envelope.
        println("HttpUtils: HTTP POST Empty Response, url=$url, status=$statusLine")
        "{\"code\":${status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (t: Exception) {
        // Other read failures are logged with the pre-read costMs and the request text.
        HttpUtils.logError("POST", url, t, costMs, requestBody = bodyJson)
        throw t
    }
    HttpUtils.logResponse("POST", url, response, costMs, text)
    // Only parsing is inside runCatching, so an exception from emit is not logged as a parse
    // error.
    val decoded = runCatching {
        val parsed: ApiResponse<AutopilotResp> =
            JSON.parseObject(text, object : TypeReference<ApiResponse<AutopilotResp>>() {}.type)
        parsed
    }
    // A Result is either success or failure, so exactly one of emit or the throw below runs.
    decoded.onSuccess { value ->
        emit(value)
    }
    decoded.onFailure { t ->
        HttpUtils.logParseError("POST", url, t, text, requestBody = bodyJson)
        throw t
    }
}
