/*
 * Builds the body of a flow that sends one POST and emits its parsed reply. The payload is
 * serialized once with fastjson, and that same string is logged, sent and passed to the error
 * logs. Failures while sending, reading or parsing are logged and then rethrown, so operators on
 * the caller's flow receive them; only an empty body is absorbed.
 */
package repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.agent.SaveAgentResp
import net.HttpUtils
import java.io.EOFException

/**
 * Flow body of the saveAgent POST: sends the request, logs it and emits the parsed response.
 */
fun saveAgentPostBlock(
    url: String,
    body: Any?,
    token: String?,
): suspend FlowCollector<ApiResponse<SaveAgentResp>>.() -> Unit = {
    val startTime = System.currentTimeMillis()
    val bodyJson = body?.let { JSON.toJSONString(it) }
    HttpUtils.logRequest("POST", url, token, body = bodyJson)

    val response: HttpResponse = try {
        HttpUtils.client.preparePost(url) {
            // A null body sends the POST with no payload set.
            bodyJson?.let { setBody(it) }
            HttpUtils.applyAuthorization(this, token)
        }.execute()
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, System.currentTimeMillis() - startTime, bodyJson)
        throw e
    }

    val elapsedTime = System.currentTimeMillis() - startTime
    val responseText: String = try {
        response.body<String>()
    } catch (e: EOFException) {
        // An empty body is turned into an error envelope carrying the HTTP status
        println(
            "HttpUtils: HTTP POST Empty Response, url=$url, status=${response.status.value} " +
                response.status.description
        )
        "{\"code\":${response.status.value},\"msg\":\"Empty response\",\"data\":null}"
    } catch (e: Exception) {
        HttpUtils.logError("POST", url, e, elapsedTime, bodyJson)
        throw e
    }
    HttpUtils.logResponse("POST", url, response, elapsedTime, responseText)

    runCatching {
        // The anonymous TypeReference keeps the SaveAgentResp type argument, so data is parsed
        // into that class rather than a generic JSON object.
        val parsed: ApiResponse<SaveAgentResp> = JSON.parseObject<ApiResponse<SaveAgentResp>>(
            responseText,
            object : TypeReference<ApiResponse<SaveAgentResp>>() {}.type
        )
        parsed
    }.onSuccess {
        emit(it)
    }.onFailure { e ->
        HttpUtils.logParseError("POST", url, e, responseText, bodyJson)
        // Rethrowing after the log means a parse failure ends the flow with an error instead of
        // emitting nothing.
        throw e
    }
}
